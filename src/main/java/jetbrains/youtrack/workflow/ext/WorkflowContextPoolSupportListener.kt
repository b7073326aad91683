/*
 * Holds the GraalContextPool instances given to it and closes them when the application stops.
 * Other code registers each pool through addPool, and Spring calls stop as the lifecycle ends. The
 * top-level property looks the listener up by its bean name.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.scripts.persistent.GraalContextPool
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the single-context pools of on-schedule rules, and closes those still open when the application stops.
 */
@Component("workflowContextPoolSupportListener")
class WorkflowContextPoolSupportListener : AppLifecycleListener {
    /**
     * CopyOnWriteArrayList lets addPool run on other threads while stop iterates, because forEach
     * walks a snapshot of the list.
     */
    private val pools = CopyOnWriteArrayList<GraalContextPool>()

    fun addPool(pool: GraalContextPool) {
        pools += pool
    }

    override fun stop() {
        pools.forEach { it.close() }
        // Clearing after closing means a second stop does not close the same pools again.
        pools.clear()
    }
}

/**
 * Looked up from the Spring context on every read rather than cached, so it works only once the
 * context holds the bean.
 */
val workflowContextPoolSupportListener: WorkflowContextPoolSupportListener
    get() = ServiceLocator.getBean("workflowContextPoolSupportListener") as WorkflowContextPoolSupportListener
