/*
 * Defines a job processor for scheduled workflow jobs, scoped with LocalScoped. It is backed by a
 * "workflow-scheduled" thread pool whose maximum size is read from the configuration.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.core.job.AbstractJobThreadPool
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.util.number.orMin
import org.springframework.stereotype.Component

// Default: an eighth of the available processors, at least 4
private fun getMaxPoolSize(): IntParameter = IntParameter.fromConfig("jetbrains.youtrack.workflow.scheduled.threads") { (Runtime.getRuntime().availableProcessors() / 8).orMin(4) }

@LocalScoped
@Component
open class WorkflowScheduledJobProcessor(threadPool: WorkflowScheduledJobThreadPool): AbstractLocalJobProcessor<LocalJob>(threadPool)

@Component
class WorkflowScheduledJobThreadPool: AbstractJobThreadPool("workflow-scheduled", getMaxPoolSize())
