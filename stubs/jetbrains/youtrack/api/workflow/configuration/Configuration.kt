// Stand-in for the host product's workflow extension points: what a flush hands to the rules, and the handlers
// the module creates per changed entity.
package jetbrains.youtrack.api.workflow.configuration

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.youtrack.api.application.ThreadLocalToggle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity

interface WorkflowIssueListener {
    val disabled: ThreadLocalToggle
    fun planStatemachineTimeEvents(issue: XdIssue)
}

/** Decides which changes of a flush concern which entities */
interface TransactionChangesAnalyzer {
    fun isApplicableTo(change: TransientEntityChange): Boolean
    fun getAffectedEntities(change: TransientEntityChange): Set<XdEntity>
}

interface ChangeHandlersFactory {
    fun create(entity: XdEntity): Iterable<EntityChangeHandler<*>>
}

enum class HandlerGroup { BEFORE, CYCLIC, AFTER }

enum class InvocationPolicy { DONT_INVOKE, CONDITIONAL, INVOKE, INDIFFERENT }

/** Something to do when an entity changed; the result says whether it changed anything and when to call it next */
abstract class EntityChangeHandler<T : XdEntity>(val entity: T, val priority: Priority, var invocationPolicy: InvocationPolicy = InvocationPolicy.INVOKE) {
    class Priority(val group: HandlerGroup, val priority: Int)

    class InvocationResult(val sideEffects: Boolean, val nextPolicy: InvocationPolicy)

    abstract fun doInvoke(): InvocationResult

    fun invoke(): Boolean {
        val result = doInvoke()
        invocationPolicy = result.nextPolicy
        return result.sideEffects
    }
}
