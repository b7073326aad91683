/*
 * Runs workflow scripts on GraalVM under the WORKFLOW access domain, extending the shared script
 * runner with two host functions and a per-object choice of context pool. Scripts get
 * checkCondition and message in their environment. Scheduled stateless rules get a dedicated
 * single-context pool, while other objects get a pool sized by regularContextPoolSize.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.persistent.AbstractScriptRunner
import jetbrains.youtrack.scripts.persistent.GraalContextPool
import jetbrains.youtrack.scripts.persistent.GraalContextPoolFactory
import jetbrains.youtrack.scripts.persistent.GraalContextPoolImpl
import jetbrains.youtrack.scripts.persistent.SingleContextPool
import jetbrains.youtrack.workflow.ext.workflowContextPoolSupportListener
import jetbrains.youtrack.workflow.model.EnvironmentMethods
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule
import mu.KLogger
import mu.KLogging
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.springframework.stereotype.Component

@Component
open class WorkflowRuleRunner : AbstractScriptRunner<PluggableObject>() {
    companion object : KLogging()

    override val accessControlDomain: AccessControlDomain
        get() = AccessControlDomain.WORKFLOW

    override val logger: KLogger
        get() = Companion.logger

    override fun initEnvironment(environment: MutableMap<String, Any>) {
        super.initEnvironment(environment)
        // Needs at least two arguments: the first is read as a boolean, the second as text, and
        // the rest pass through, so checkCondition(ok, "msg", a) forwards [a].
        environment["checkCondition"] = Value.asValue(ProxyExecutable { args -> EnvironmentMethods.checkCondition(args[0].asBoolean(), args[1].toString(), *args.drop(2).toTypedArray()) })
        environment["message"] = Value.asValue(ProxyExecutable { args -> EnvironmentMethods.message(args[0].toString(), *args.drop(1).toTypedArray()) })
    }

    override fun contextPoolOf(pluggableObject: PluggableObject): GraalContextPool {
        // Single pools are registered with workflowContextPoolSupportListener, and the sized pool
        // is not.
        return if (pluggableObject is StatelessOnScheduleRule)
            SingleContextPool(workflowContextFactory).apply {
                workflowContextPoolSupportListener.addPool(this)
            }
        else GraalContextPoolImpl(workflowContextFactory, GraalContextPoolFactory.regularContextPoolSize)
    }

    /**
     * Read once per instance, this is true unless the system property is set to "true", ignoring
     * case.
     */
    val enabled = !java.lang.Boolean.getBoolean("jetbrains.youtrack.disableWorkflow")
}
