/*
 * Offers a quick fix that renames one direction of an issue link prototype to the name a workflow
 * rule's field requirement uses. getLinkInfo searches the rule's requirements for the field whose
 * type is the given type requirement, then looks up the link prototype by that field's name. apply
 * and description each recompute this lookup, so a missing prototype or name gives the "can't be
 * applied" text and no change. Only users with the app-admin permission can use it.
 */
package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import webr.framework.function.HtmlStringUtil

class RenameIssueLinkFix(
    val rule: Rule,
    val typeRequirement: TypeRequirement,
    val fieldRequirement: FieldRequirement
) : QuickFix {

    /**
     * outward true means the source-to-target name is renamed, false means the target-to-source
     * name is.
     */
    private class LinkInfo(val linkPrototype: XdIssueLinkPrototype, val newName: String, val outward: Boolean) {
        /**
         * For an inward rename with no target-to-source name yet, the shown "from" value is empty
         * text.
         */
        val linkName: String get() = when (outward) {
            true -> linkPrototype.sourceToTarget
            else -> linkPrototype.targetToSource ?: ""
        }

        val outwardTranslated: String get() = localizer.localizedMsg(when (outward) {
            true -> "RenameIssueLinkFix.Outward"
            else -> "RenameIssueLinkFix.Inward"
        })
    }

    override fun apply() {
        val linkInfo = getLinkInfo()
        if (linkInfo != null) {
            when (linkInfo.outward) {
                true -> linkInfo.linkPrototype.sourceToTarget = linkInfo.newName
                else -> {
                    // Only the inward branch sets isDirected, because a target-to-source name
                    // belongs to a directed link.
                    linkInfo.linkPrototype.isDirected = true
                    linkInfo.linkPrototype.targetToSource = linkInfo.newName
                }
            }
        }
    }

    override val description: String get() {
        // All three names are HTML-escaped before being wrapped in bold spans, so link names
        // cannot inject markup into the message.
        return getLinkInfo()?.let { linkInfo ->
            localizer.localizedMsg("RenameIssueLinkFix.Change_{outward_or_inward}_name_of_link_{1}_from_{2}_to_{3}",
                linkInfo.outwardTranslated,
                "<span class=\"bold\">${HtmlStringUtil.html(linkInfo.linkPrototype.name)}</span>",
                "<span class=\"bold\">${HtmlStringUtil.html(linkInfo.linkName)}</span>",
                "<span class=\"bold\">${HtmlStringUtil.html(linkInfo.newName)}</span>"
            )
        } ?: localizer.localizedMsg("RenameIssueLinkFix.Quick_fix_can_t_be_applied_anymore")
    }

    private fun getLinkInfo(): LinkInfo? {
        // Lazy sequences stop at the first requirement field that leads to typeRequirement,
        // searching depth-first.
        val linkField = rule.requirements.asSequence().flatMap {
            it.fields.asSequence()
        }.map {
            findFieldRequirement(it)
        }.firstOrNull { it != null }

        // A missing link field throws instead of returning null, so both apply and description
        // pass the exception on.
        return if (linkField != null) {
            // The direction comes from the field's position: with type fields [a, b], a renames
            // sourceToTarget and b renames targetToSource.
            linkField.name?.let { name ->
                XdIssueLinkPrototype.find(name)?.let { linkPrototype ->
                    fieldRequirement.name?.let { newName ->
                        LinkInfo(linkPrototype, newName, fieldRequirement == typeRequirement.fields.first())
                    }
                }
            }
        } else {
            throw IllegalArgumentException(localizer.localizedMsg(
                "RenameIssueLinkFix.Link_requirement_not_found_for_type_{0}",
                typeRequirement.name
            ))
        }
    }

    /**
     * Matches by identity (===), so only this exact type requirement object counts, even when
     * another type requirement is equal to it.
     */
    private fun findFieldRequirement(fr: FieldRequirement): FieldRequirement? =
        when {
            fr.type === typeRequirement -> fr
            else -> fr.type.fields.asSequence().map { findFieldRequirement(it) }.firstOrNull { it != null }
        }

    override fun isAccessible(user: XdUser): Boolean {
        return user.hasPermission(Permission.ADMIN_UPDATE_APP)
    }
}
