/*
 * Comparator ordering ProjectUsageContainer elements by updated ascending, null first; any other
 * element throws ClassCastException.
 */
package jetbrains.youtrack.workflow.persistent

import kotlin.comparisons.compareValues

class LoadedRulesLocalSpecialInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as LoadedRulesLocal.ProjectUsageContainer).updated, (b as LoadedRulesLocal.ProjectUsageContainer).updated)
    }
}
