/*
 * JMX-managed bean that exposes start, dump and stop of the workflow profiler as operations. dump
 * writes the profile JSON into the directory named by the jetbrains.youtrack.logDir system
 * property.
 */
package jetbrains.youtrack.workflow.maintenance

import java.io.File
import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.jmx.ManagedResourceType
import jetbrains.youtrack.spring.controller.BeanContainer
import jetbrains.youtrack.spring.controller.WebLocalScope
import mu.KLogging
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component

@LocalScoped
@ManagedResource
@ManagedResourceType("Workflow")
@Component("WorkflowCPUProfiler")
open class WorkflowProfilerJMX(private val workflowProfiler: WorkflowProfiler) : ContainerAware {
    companion object : KLogging()

    override val container: BeanContainer = WebLocalScope.container

    @ManagedOperation
    fun startProfiling() {
        workflowProfiler.startProfiling()
    }

    @ManagedOperation
    fun dump() {
        val logsLocation = File(System.getProperty("jetbrains.youtrack.logDir"))
        val file = File(logsLocation, workflowProfiler.getFileName())
        // writeText would create the file anyway; because names have minute resolution, a second
        // dump in the same minute overwrites the first file.
        if (!file.exists()) {
            file.createNewFile()
        }
        file.writeText(workflowProfiler.dump())
    }

    @ManagedOperation
    fun stop(clear: Boolean?) {
        workflowProfiler.stop(clear)
    }
}
