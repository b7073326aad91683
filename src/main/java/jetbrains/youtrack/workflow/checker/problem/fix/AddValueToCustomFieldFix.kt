/*
 * Quick fix that adds one named value to a project custom field through the shared addValues
 * extension, and describes itself with a localized HTML message.
 */
package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation

import webr.framework.function.HtmlStringUtil.html

class AddValueToCustomFieldFix(private val field: XdProjectCustomField,
                               private val value: String) : QuickFix {

    override fun apply() {
        field.addValues(listOf(value))
    }

    /**
     * Value and field name are HTML-escaped before being wrapped in bold spans, so they display as
     * text.
     */
    override val description: String get() =
            localizer.localizedMsg("AddValueToCustomFieldFix.Add_value_{0}_to_the_field_{1}",
                    "<span class=\"bold\">" + html(value) + "</span>",
                    "<span class=\"bold\">" + html(this.field.prototype.presentation) + "</span>")

    /**
     * Without a bundle the fix is never accessible.
     */
    override fun isAccessible(user: XdUser) =
            field.bundle?.isAccessible(Operation.UPDATE, user) ?: false

}
