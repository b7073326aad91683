/*
 * Quick fix that creates an issue link type with the given outward and inward names when no type
 * of that name exists, marking it directed exactly when the names differ.
 */
package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

import webr.framework.function.HtmlStringUtil.html

class CreateIssueLinkFix(private val linkTypeName: String,
                         private val outwardName: String,
                         private val inwardName: String) : QuickFix {
    /**
     * For example "duplicates" and "is duplicated by" give a directed link; "relates to" for both
     * gives an undirected one.
     */
    private val isDirected: Boolean
        get() = outwardName != inwardName

    override fun apply() {
        // An existing type of this name is left untouched, so applying twice still yields one
        // type.
        if (XdIssueLinkPrototype.find(linkTypeName) == null) {
            XdIssueLinkPrototype.new {
                name = linkTypeName
                sourceToTarget = outwardName
                targetToSource = inwardName
                directed = isDirected
                aggregation = false
            }
        }
    }

    /**
     * The first argument is itself localized; inward name is passed before outward.
     */
    override val description: String get() =
            localizer.localizedMsg("CreateIssueLinkFix.Create_{directed_or_undirected}_issue_link_type_{type_name}_with_inward_name_{2}_and_outward_name_{3}",
                    localizer.localizedMsg(if (isDirected) "CreateIssueLinkFix.Directed" else "CreateIssueLinkFix.Undirected"),
                    "<span class=\"bold\">" + html(linkTypeName) + "</span>",
                    "<span class=\"bold\">" + html(inwardName) + "</span>",
                    "<span class=\"bold\">" + html(outwardName) + "</span>")

    /**
     * Only application admins may create link types.
     */
    override fun isAccessible(user: XdUser) = user.hasPermission(Permission.ADMIN_UPDATE_APP)
}
