/*
 * Runs workflow rules while a store session flushes, acting as a session listener that registers
 * itself with the entity store on application start. Before constraints are checked it builds a
 * RulesRunner from the session's change tracker and the injected analyzers and handler factories,
 * runs it and caches it by name. A thread-local holds the session being processed and is cleared
 * on flush, on constraint failure, or when the rules throw. In the throwing case, numbering is
 * reverted for each project in the runner's document2project map before the exception is rethrown.
 */
package jetbrains.youtrack.workflow.ext

import com.jetbrains.teamsys.dnq.database.TransientChangesTrackerImpl
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.api.application.ThreadLocalToggle
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.api.workflow.configuration.WorkflowIssueListener
import jetbrains.youtrack.core.persistent.getCachedValue
import jetbrains.youtrack.core.persistent.issueNumberProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.persistent.getFieldToApplicableStateMachine
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("workflowIssueListener")
class WorkflowIssueListenerImpl : WorkflowIssueListener, TransientStoreSessionListener, AppLifecycleListener {

    @Autowired
    lateinit var transactionChangesAnalyzers: Set<TransactionChangesAnalyzer>

    @Autowired
    lateinit var entityChangeHandlerFactories: EntityChangeHandlerFactories

    override val disabled: ThreadLocalToggle = WorkflowIssueListenerDisabled()

    // Session whose rules are currently being run on this thread, guards against re-entrance
    private val threadCurrentSession = ThreadLocal<TransientStoreSession>()

    /**
     * Workflow counts as off when either the global rule engine or this listener's own
     * thread-local toggle is switched on as disabled.
     */
    internal fun isWorkflowDisabled() = ruleEngine.isDisabled() || disabled.isOn()

    override fun afterConstraintsFail(session: TransientStoreSession, exceptions: Set<DataIntegrityViolationException>) {
        threadCurrentSession.remove()
    }

    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        // Reference comparison: a repeated call for the very session already being processed on
        // this thread returns at once, so its rules run only once.
        if (threadCurrentSession.get() === session) return

        // Only the concrete tracker type is accepted; any other tracker logs a warning and lets
        // the flush proceed with no rules run.
        val changesTracker = session.transientChangesTracker as? TransientChangesTrackerImpl ?: run {
            RulesRunner.logger.warn(RulesRunnerRunClosure)
            return
        }

        val rulesRunner = RulesRunner(transactionChangesAnalyzers, entityChangeHandlerFactories, changesTracker)

        try {
            threadCurrentSession.set(session)
            rulesRunner.run()
            getCachedValue(RULES_RUNNER_CACHE_NAME) { rulesRunner }
        } catch (t: Throwable) {
            // distinct() makes each project revert once even when several documents map to it.
            rulesRunner.document2project.values.distinct().forEach { issueNumberProvider.tryRevert(it) }
            threadCurrentSession.remove()
            throw t
        }
    }

    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        threadCurrentSession.remove()
    }

    companion object {
        const val RULES_RUNNER_CACHE_NAME = "rulesRunner"
    }

    /**
     * Sends PLAN_TIME_EVENTS to every state machine applicable to the issue's project, whatever
     * field it is attached to.
     */
    override fun planStatemachineTimeEvents(issue: XdIssue) {
        val stateMachines = issue.project.getFieldToApplicableStateMachine().values
        StateMachine.handleEvent(issue.entity, stateMachines, Event.PLAN_TIME_EVENTS)
    }

    //    ------- AppLifecycleListener  -------
    override fun start() {
        transientEntityStore.addListener(this)
    }

}
