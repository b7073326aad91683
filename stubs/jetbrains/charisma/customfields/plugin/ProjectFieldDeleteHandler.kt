// Stand-in for the host product's ProjectFieldDeleteHandler: what a module does when a field is removed from a project.
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.persistence.XdProjectCustomField

interface ProjectFieldDeleteHandler {
    fun assertCanDelete(field: XdProjectCustomField)

    fun handleDelete(field: XdProjectCustomField)
}
