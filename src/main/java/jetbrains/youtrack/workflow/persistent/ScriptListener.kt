/*
 * Keeps loaded workflow rules in step with script entities. The added, removed and updated hooks
 * pass changes to loadedRulesLocal, while the before-constraints hooks load the rule into the
 * current transaction, attach new scripts to projects and stamp update dates. The instance
 * registers itself as a session listener only once the localization service is initialized. If
 * constraints then fail, it clears the rules tied to the transaction.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateListener
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.security.xdLoggedInUserOrNull
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.scripts.loader.srcRoot
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.workflow.persistence.attach
import jetbrains.youtrack.workflow.persistence.getProjects
import kotlinx.dnq.toXd
import kotlinx.dnq.util.hasChanges
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ScriptListener : BaseWorkflowEntityListener<XdScript>(XdScript), TransientStoreSessionListener, ApplicationStateListener {

    /**
     * Used only on the before-constraints path; the other hooks use the inherited
     * loadedRulesLocal.
     */
    @Autowired
    lateinit var loadedRules: LoadedRules

    override fun added(added: XdScript) {
        loadedRulesLocal.scriptAdded(added)
    }

    override fun removed(removed: XdScript) {
        loadedRulesLocal.scriptRemoved(removed)
    }

    override fun updated(old: XdScript, current: XdScript) {
        // Only a change to the name or the source reloads the rule; edits to any other field are
        // ignored here.
        if (old hasChanges XdScript::name || old hasChanges XdScript::script) {
            loadedRulesLocal.scriptModifiedOrRenamed(current)
        }
    }

    override fun addedSyncBeforeConstraints(added: XdScript) {
        // Does nothing, and attaches nothing, when isCorrectStage is false.
        if (!isCorrectStage()) return

        addedOrUpdatedBeforeConstraints(added)

        // attach the new script to every project that already uses its workflow
        added.workflow.getProjects().forEach {
            added.attach(it)
        }
    }

    override fun updatedSyncBeforeConstraints(old: XdScript, current: XdScript) {
        if (isCorrectStage()) {
            // Checks current rather than old, but the test is the same name-or-source condition as
            // in updated.
            if (current hasChanges XdScript::script || current hasChanges XdScript::name) {
                addedOrUpdatedBeforeConstraints(current)
            }
        }
    }

    private fun addedOrUpdatedBeforeConstraints(script: XdScript) {
        // The loaded rule is bound to this transaction so that afterConstraintsFail can discard
        // it.
        loadedRules.loadRuleAndAssociateWithTransaction(script)

        script.workflow.let { workflow ->
            if (!workflow.isMpsPackage()) {
                val predefinedUnmodified = workflow.isPredefinedUnmodified()
                if (!predefinedUnmodified) {
                    // With srcRoot set, a missing logged-in user falls back to the root user;
                    // otherwise a logged-in user is required.
                    val currentUser = if (srcRoot != null)
                        xdLoggedInUserOrNull ?: security.root.toXd<XdUser>()
                    else
                        xdLoggedInUser
                    // One timestamp is shared so that the script and its workflow record the same
                    // update time.
                    val now = System.currentTimeMillis()
                    script.resetUpdatedDate(now, currentUser)
                    workflow.resetUpdatedDate(now, currentUser)
                }
                // Auto-update stays on only while a predefined workflow is unmodified; the first
                // edit of one turns it off.
                workflow.allowAutoUpdate = predefinedUnmodified
            }

        }
    }

    override fun changed(newState: ApplicationState?) {
        if (newState == ApplicationState.LOCALIZATION_SERVICE_INITIALIZED) {
            // Before this state no session callbacks arrive, so a constraint failure would leave
            // rules bound to the transaction.
            transientEntityStore.addListener(this)
        }
    }

    override fun afterConstraintsFail(session: TransientStoreSession, exceptions: MutableSet<out DataIntegrityViolationException>) {
        // Discards the rules loaded by addedOrUpdatedBeforeConstraints, so a failed transaction
        // leaves none of them loaded.
        clearRulesAssociatedWithTransaction()
    }

    /**
     * These empty overrides exist only to satisfy TransientStoreSessionListener.
     */
    override fun beforeFlushAfterConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}

    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}

    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}
}
