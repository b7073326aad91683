/*
 * Singleton status entity; WorkflowProfilerResource.get fills profiling from
 * WorkflowProfiler.getProfiling.
 */
package jetbrains.youtrack.workflow.maintenance

import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.util.SingletonEntity

@RestInternal
class WorkflowProfilerInfo : SingletonEntity() {
    var profiling: Boolean by boolean()

    protected override fun isAccessible(): Boolean = true
}
