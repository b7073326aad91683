/*
 * Exposes a Spring component that turns any iterable into a read-only workflow sequence,
 * converting persistent entity elements through fromXdEntity.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.api.workflow.wrappers.ImmutableWrapperUtil
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.gaprest.db.util.fromXdEntity
import jetbrains.youtrack.scripts.wrappers.ImmutableIterableWrapper
import org.springframework.stereotype.Component

@Component("immutableWrapperUtil")
class ImmutableWrapperUtilImpl : ImmutableWrapperUtil {
    /**
     * Elements are mapped lazily on each iteration, not copied up front, and null elements pass
     * through as null.
     */
    override fun wrapImmutable(
        valueResolver: ValueResolver,
        iterable: Iterable<*>
    ): WorkflowSequence = ImmutableIterableWrapper(valueResolver, iterable.asSequence().map { it?.fromXdEntity() }.asIterable())
}
