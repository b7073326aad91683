/*
 * Defines a job processor for workflow event jobs, scoped with LocalScoped. It is backed by a
 * "workflow-event" thread pool whose maximum size is read from the configuration.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.core.job.AbstractJobThreadPool
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.job.LocalJob
import org.springframework.stereotype.Component

/**
 * The default maximum of 1 caps the pool at one thread unless the
 * jetbrains.youtrack.workflow.event.threads setting overrides it.
 */
private fun getMaxPoolSize(): IntParameter = IntParameter.fromConfig("jetbrains.youtrack.workflow.event.threads", 1)

@LocalScoped
@Component
open class WorkflowEventJobProcessor(threadPool: WorkflowEventJobThreadPool): AbstractLocalJobProcessor<LocalJob>(threadPool)

@Component
class WorkflowEventJobThreadPool: AbstractJobThreadPool("workflow-event", getMaxPoolSize())
