// Stand-in for the host product's access to custom fields: a user reads the fields of the projects he may read.
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.core.security.isAccessible
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdSearchingNode
import kotlinx.dnq.query.filter

object customFieldsSecurity {
    /** The project fields of the bundle that the user may read */
    fun getPermittedProjectCustomFields(user: XdUser, bundle: XdBundle, access: Security.CustomFieldsAccess): XdQuery<XdProjectCustomField> =
        XdBundleProjectCustomField.filter { XdSearchingNode(it.bundle == bundle && it.project.isAccessible(Operation.READ, user)) }
}
