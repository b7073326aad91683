/*
 * Supplies a second comparator that orders ProjectUsageContainer values ascending by their updated
 * field.
 */
package jetbrains.youtrack.workflow.ext

import java.util.Comparator

import jetbrains.youtrack.scripts.model.LoadedPluggableObjectsLocal

/**
 * Orders project usage containers by their update time.
 */
class WorkflowEntityChangeHandlersFactoryCreateInlinedGetAttachedApplicableObjectsDefaultClosure2<T> : Comparator<Any?> {
	/**
	 * Casts both arguments to ProjectUsageContainer, so any element of another type throws
	 * ClassCastException.
	 */
	override fun compare(a: Any?, b: Any?): Int = kotlin.comparisons.compareValues<Comparable<Any>>((a as LoadedPluggableObjectsLocal.ProjectUsageContainer).updated as Comparable<Any>, (b as LoadedPluggableObjectsLocal.ProjectUsageContainer).updated as Comparable<Any>)
}
