/*
 * Runs workflow handlers for the entities a transaction touched and repeats until the changes
 * settle. Each pass asks the analyzers which entities the tracked changes affect and registers
 * their handlers once. It then runs BEFORE handlers, hashes the current changes and runs CYCLIC
 * handlers. The loop ends when the hash repeats or no cyclic handler reports a side effect, and
 * throws after too many passes. AFTER handlers then run once for every entity seen.
 */
package jetbrains.youtrack.workflow.ext

import com.jetbrains.teamsys.dnq.database.TransientChangesTrackerImpl
import java.math.BigInteger
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.api.workflow.configuration.HandlerGroup
import jetbrains.youtrack.api.workflow.configuration.InvocationPolicy
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.workflow.model.TransactionScopeContext
import kotlinx.dnq.XdEntity
import mu.KLogging

/**
 * The loop covers i = 0..11; the throw happens at i = 11, so cyclic handlers run at most 12 times.
 */
internal const val MAX_ITER = 10

class RulesRunner(
    private val transactionChangesAnalyzers: Set<TransactionChangesAnalyzer>,
    private val entityChangeHandlerFactories: EntityChangeHandlerFactories,
    private val changesTracker: TransientChangesTrackerImpl
) {
    companion object : KLogging()

    /**
     * Holds the project of each project document met in a cyclic pass; putIfAbsent keeps the first
     * project recorded.
     */
    internal val document2project = HashMap<XdProjectDocument, XdProject>()

    /**
     * Maps each entity to its handlers in descending priority, each with the change hash at its
     * last CONDITIONAL call. Entity insertion order is the order entities were first affected,
     * which is the order of the AFTER pass.
     */
    val knownHandlers = LinkedHashMap<XdEntity, LinkedHashMap<EntityChangeHandler<*>, BigInteger>>()

    /**
     * Read by callHandlers to decide whether CONDITIONAL handlers run.
     */
    var currentChangesHash: BigInteger = INITIAL_CHANGES_HASH

    fun run() {
        // The context holds this runner for the handlers; the finally block removes it even when a
        // handler or the cycle check throws.
        scriptingContextHolder.set(TransactionScopeContext(this))

        try {
            var previousChangesHash = INITIAL_CHANGES_HASH
            for (i in 0..MAX_ITER + 1) {
                val affectedEntities = getAffectedEntities(changesTracker.changesDescription)
                affectedEntities.forEach { fillKnownHandlers(it) }

                callBeforeOrAfterHandlers(affectedEntities, HandlerGroup.BEFORE)
                currentChangesHash = changesTracker.changesHash

                /*
           Mix the hash once more when new entities are affected, so that they are not taken
           for earlier entities with the same properties
       */
                val newEntities = getNewEntitiesDetector().getNewEntities()
                if (affectedEntities.any { it.entity in newEntities }) {
                    // Mixes the hash with itself, so a pass with new entities gets a different
                    // value than the same tracker hash without them.
                    currentChangesHash = currentChangesHash.applyHashCode(currentChangesHash)
                }

                // Nothing changed since the previous iteration
                if (previousChangesHash == currentChangesHash) {
                    break
                }

                // True when any handler of any affected entity returned true.
                val hasSideEffect = callCyclicHandlers(affectedEntities)
                if (!hasSideEffect) {
                    break
                }
                logger.trace(RulesRunnerRunClosure5)

                if (i > MAX_ITER) {
                    logger.warn(RulesRunnerRunClosure6)
                    throw LocalizedLogicException(
                        LocalizationObject("WorkflowIssueListener.Cycle_in_workflow_rules_detected_Contact_system_administrator")
                    )
                }
                // Compared on the next pass; an unchanged hash ends the loop before cyclic
                // handlers run again.
                previousChangesHash = currentChangesHash
            }
            // Runs for every entity affected in any pass, not just the last one.
            callBeforeOrAfterHandlers(knownHandlers.keys, HandlerGroup.AFTER)
        } finally {
            scriptingContextHolder.remove()
        }
    }

    private fun BigInteger.applyHashCode(o: Any): BigInteger {
        val h = if (o is Enum<*>) {
            // Enums are hashed by their ordinal
            o.ordinal + 1
        } else {
            o.hashCode()
        }
        // Computes this * 2^31 - 1 + h, because infix "and" binds looser than "+", and keeps the
        // low 256 bits. For example, this = 1 and h = 5 give 2^31 + 4, and a negative hashCode
        // still yields a non-negative result.
        return this.multiply(BigInteger.ONE.shiftLeft(31)).subtract(BigInteger.ONE) + BigInteger.valueOf(h.toLong()) and BigInteger.ONE.shiftLeft(
            256
        ).subtract(BigInteger.ONE)
    }

    // Registers the entity's handlers, highest priority first, on the first time the entity is seen
    private fun fillKnownHandlers(entity: XdEntity) {
        if (!knownHandlers.containsKey(entity)) {
            val destination = LinkedHashMap<EntityChangeHandler<*>, BigInteger>()
            entityChangeHandlerFactories.getHandlersForEntity(entity)
                .sortedByDescending { it.priority.priority }
                .forEach {
                    destination[it] = INITIAL_CHANGES_HASH
                }
            knownHandlers[entity] = destination
        }
    }

    private fun callBeforeOrAfterHandlers(
        affectedEntities: Iterable<XdEntity>,
        group: HandlerGroup
    ) {
        affectedEntities.forEach { entity ->
            logger.trace { "Process ${group.name} handlers for ${entity.getReadableId()}" }
            // The !! relies on fillKnownHandlers having run for every entity passed here.
            callHandlers(knownHandlers[entity]!!, group)
        }
    }

    private fun callCyclicHandlers(affectedEntities: Iterable<XdEntity>): Boolean {
        // map runs every entity's handlers before any(), so a true result does not skip the
        // remaining entities.
        return affectedEntities.map { entity ->
            logger.trace { "Process workflow rules for ${entity.getReadableId()}" }
            if (entity is XdProjectDocument) {
                document2project.putIfAbsent(entity, entity.project)
            }
            val iterableChangesContainer = scriptingContextHolder.get()
            // applyIterableChanges is called after each entity's handlers, whether or not they
            // returned true.
            callHandlers(knownHandlers[entity]!!, HandlerGroup.CYCLIC).also {
                iterableChangesContainer.applyIterableChanges()
            }
        }.any { it }
    }

    private fun XdEntity.getReadableId(): String {
        return if (this is XdProjectDocument) {
            "${entity.type} ${idReadable}"
        } else {
            "${entity.type} ${entityId}"
        }
    }

    private fun callHandlers(
        allEntityHandlers: LinkedHashMap<EntityChangeHandler<*>, BigInteger>,
        group: HandlerGroup
    ): Boolean {
        // Handler order follows the priority order stored in the map.
        val handlers = allEntityHandlers.keys.filter { it.priority.group == group }

        // An empty group also returns here, and INDIFFERENT handlers run only when the group has
        // an INVOKE or CONDITIONAL handler.
        if (handlers.all { it.invocationPolicy in setOf(InvocationPolicy.DONT_INVOKE, InvocationPolicy.INDIFFERENT) }) {
            return false
        }

        return handlers.map { handler ->
            when (handler.invocationPolicy) {
                InvocationPolicy.DONT_INVOKE -> false
                InvocationPolicy.CONDITIONAL -> {
                    // On the first pass the stored INITIAL_CHANGES_HASH usually differs, so the
                    // handler runs and stores hash H. A later pass that still has hash H skips it
                    // and counts no side effect.
                    if (currentChangesHash != allEntityHandlers[handler]) {
                        allEntityHandlers[handler] = currentChangesHash
                        handler.invoke()
                    } else {
                        false
                    }
                }
                InvocationPolicy.INVOKE, InvocationPolicy.INDIFFERENT -> {
                    handler.invoke()
                }
            }
        }.any { it }
    }

    private fun getAffectedEntities(changes: Set<TransientEntityChange>): Iterable<XdEntity> {
        return changes.flatMap { change ->
            // A change touching only globally ignored properties and links affects nothing
            val changedProperties: Set<String> = change.changedProperties ?: emptySet()
            val changedLinks: Set<String> = change.changedLinksDetailed?.keys ?: emptySet()
            // A change whose properties and links are all globally ignored, or empty, yields
            // nothing. Results are not deduplicated, so an entity named by two analyzers is
            // processed twice per pass.
            transactionChangesAnalyzers.flatMap { analyser ->
                if ((changedProperties - globallyIgnoredProperties).isEmpty() && (changedLinks -
                            globallyIgnoredLinks).isEmpty() || !analyser.isApplicableTo(change)
                ) {
                    emptyList()
                } else {
                    analyser.getAffectedEntities(change)
                }
            }
        }
    }

}
