// Stand-in for the host product's REST entities of bundle project fields and of their bundles.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.common.restEntityOf
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.gaprest.db.XodusDatabase

/** A project field whose values are the elements of its bundle */
open class BaseBundleProjectCustomField<T : BundleElement> : ProjectCustomField() {
    val bundle: BaseBundle<T> get() = BaseBundle((xdEntity as XdBundleProjectCustomField).bundle)
}

/** The elements of a bundle */
class BaseBundle<T : BundleElement>(private val xdBundle: XdBundle) : DelegateProvider<BaseBundle<T>>() {
    override fun getId(): String = xdBundle.xdId

    @Suppress("UNCHECKED_CAST")
    val values: List<T> get() = xdBundle.getSortedElements().map { restEntityOf(it) as T }
}

/** The REST entity of a project field: a bundle field as a bundle field */
fun projectFieldOf(field: XdProjectCustomField): ProjectCustomField =
    XodusDatabase.wrap(if (field is XdBundleProjectCustomField) BaseBundleProjectCustomField::class.java else ProjectCustomField::class.java, field.entity)
