/*
 * Quick fix that attaches an existing custom field prototype to a project and optionally fills it
 * with values; apply finds or creates the project field for the prototype, then passes the names
 * to addValues.
 */
package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation

import webr.framework.function.HtmlStringUtil.html

class AttachFieldFix(val xdProject: XdProject,
                     private val prototype: XdCustomFieldPrototype,
                     private val valueNames: Iterable<String>?) : QuickFix {

    override fun apply() {
        // A null valueNames is treated as an empty list, so the field is attached with no values
        // added.
        prototype.findOrCreateProjectCustomField(xdProject).addValues(valueNames ?: emptyList())
    }

    override val description: String get() =
            localizer.localizedMsg("CreateOrAttachFieldFix.Attach_custom_field_of_{0}_type_to_project_{1}",
                    "<span class=\"bold\">" + html(prototype.type.namePresentation) + "</span>",
                    "<span class=\"bold\">" + html(xdProject.name) + "</span>")

    /**
     * Only the project's UPDATE access is checked.
     */
    override fun isAccessible(user: XdUser) = xdProject.isAccessible(Operation.UPDATE, user)
}
