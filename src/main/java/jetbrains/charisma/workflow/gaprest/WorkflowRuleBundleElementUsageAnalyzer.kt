/*
 * Finds the workflow rules that would break if a bundle element were deleted. It collects the
 * projects whose custom fields use the element's bundle. It then asks the script checker which
 * rules break under that deletion, and wraps each one as a usage.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.customfields.complex.common.BundleElementUsage
import jetbrains.charisma.customfields.complex.common.BundleElementUsagesAnalyzer
import jetbrains.charisma.customfields.complex.common.getBundleUsagesProvider
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.checker.getBrokenObjectsForChange

import org.springframework.stereotype.Service

@Service
class WorkflowRuleBundleElementUsageAnalyzer : BundleElementUsagesAnalyzer {

    override fun getUsages(element: XdField): Collection<BundleElementUsage> {
        // An element without a bundle has no field usages, so nothing is reported.
        if (element.bundle == null) {
            return emptyList()
        }

        // The deletion is passed to the checker as the change to test and is not called directly
        // here.
        return getBundleUsagesProvider()
                .getTypedBundleUsage(element.bundle!!, ProjectCustomField::class.java)
                .map { (it.targetEntity as XdProjectCustomField).project }
                .getBrokenObjectsForChange { element.delete() }
                .map { WorkflowRuleBundleElementUsage(element, XodusDatabase.wrap(WorkflowRule::class.java, it.entity)) }
    }
}
