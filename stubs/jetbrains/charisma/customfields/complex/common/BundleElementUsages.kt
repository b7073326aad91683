// Stand-in for the host product's usages of bundle elements: what modules report using a value before it is deleted
// (`BundleElementUsagesAnalyzer` beans), and which entities take their values from a bundle.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.gap.resource.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

/** A usage of a bundle element */
open class BundleElementUsage(val value: XdField?) : Entity() {
    /** Whether the current user may see the usage */
    open fun isAccessible(): Boolean = true

    /** Stops the usage, when the value is deleted anyway */
    open fun remove() {}
}

interface BundleElementUsagesAnalyzer {
    fun getUsages(element: XdField): Collection<BundleElementUsage>
}

/** An entity that takes its values from a bundle */
class BundleUsage(val targetEntity: XdEntity)

object BundleUsagesProvider {
    /** The usages of the bundle by entities of the given REST type: project fields are the bundles' users here */
    fun getTypedBundleUsage(bundle: XdBundle, type: Class<*>): List<BundleUsage> =
        if (type.isAssignableFrom(ProjectCustomField::class.java)) XdBundleProjectCustomField.filter { it.bundle eq bundle }.toList().map { BundleUsage(it) }
        else emptyList()
}

fun getBundleUsagesProvider() = BundleUsagesProvider
