/*
 * Quick fix that creates or reuses a custom field prototype of a given type and name, attaches it
 * to a project and adds optional values; its description names the field type rather than a
 * prototype.
 */
package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission

import webr.framework.function.HtmlStringUtil.html

class CreateFieldFix(private val xdProject: XdProject,
                     private val fieldName: String,
                     private val fieldType: XdCustomFieldType<*>,
                     val valueNames: Iterable<String>?) : QuickFix {
    override fun apply() {
        // Steps run in order: prototype by name, then its project field, then values, with null
        // valueNames adding none.
        fieldType.findOrCreatePrototype(fieldName).findOrCreateProjectCustomField(xdProject).addValues(valueNames ?: emptyList())
    }

    override val description: String get() =
            localizer.localizedMsg("CreateOrAttachFieldFix.Create_and_attach_custom_field_of_{0}_type_to_project_{1}",
                    "<span class=\"bold\">" + html(fieldType.namePresentation) + "</span>",
                    "<span class=\"bold\">" + html(xdProject.name) + "</span>")

    /**
     * Either project UPDATE access or the application-wide admin update permission is enough.
     */
    override fun isAccessible(user: XdUser) = xdProject.isAccessible(Operation.UPDATE, user) || user.hasPermission(Permission.ADMIN_UPDATE_APP)
}
