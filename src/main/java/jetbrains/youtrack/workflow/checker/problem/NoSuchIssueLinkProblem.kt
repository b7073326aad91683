/*
 * Describes a workflow rule's reference to an issue link type that does not exist, and offers ways
 * to repair it. The check counts as global. Problems are equal when they have the same project and
 * the same required field's name and type (type name, multiple and primitive). The rule and the
 * type requirement play no part in equality. The quick-fix list is built fresh on each read. It
 * may contain a fix that creates the missing link type, a fix that renames the reference, both, or
 * neither.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.charisma.main.size
import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.workflow.checker.problem.fix.CreateIssueLinkFix
import jetbrains.youtrack.workflow.checker.problem.fix.QuickFix
import jetbrains.youtrack.workflow.checker.problem.fix.RenameIssueLinkFix
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import kotlinx.dnq.query.asIterable

class NoSuchIssueLinkProblem(val rule: Rule,
                             val project: XdProject?,
                             val typeRequirement: TypeRequirement?,
                             val fieldRequirement: FieldRequirement?) : ValidationProblem() {

    /**
     * Uses only the field name and the project, which are both compared in equals, so equal
     * problems always get the same hash.
     */
    override fun hashCode() = (fieldRequirement?.name?.hashCode() ?: 0) xor (project?.hashCode() ?: 0)

    /**
     * Two problems that differ only in their rule or type requirement are equal, so a set keeps
     * just one of them.
     */
    override fun equals(other: Any?) = when {
        this === other -> true
        other is NoSuchIssueLinkProblem -> {
            project == other.project
                    && fieldRequirement?.name == other.fieldRequirement?.name
                    && fieldRequirement?.type?.name == other.fieldRequirement?.type?.name
                    && fieldRequirement?.type?.multiple == other.fieldRequirement?.type?.multiple
                    && fieldRequirement?.type?.primitive == other.fieldRequirement?.type?.primitive
        }
        else -> false
    }

    override val message
        get() = localizer.localizedMsg("NoSuchIssueLinkProblem.Required_Issue_Link_with_Name_{0}_not_found", fieldRequirement?.name)

    /**
     * A missing field requirement gives the key "link_null".
     */
    override val problemKey: String
        get() = "link_${fieldRequirement?.name}"

    override val global: Boolean
        get() = true

    override val quickFixes: Iterable<QuickFix>
        get() {
            val possibleFixes = arrayListOf<QuickFix>()
            // The local copy shadows the property and is known to be non-null from here on,
            // including in the rename fix below.
            val fieldRequirement = fieldRequirement ?: return possibleFixes
            val fieldTypeRequirement = fieldRequirement.type

            val fieldTypeTypeName = fieldTypeRequirement.name ?: return possibleFixes
            if (fieldTypeTypeName == XdIssueLinkPrototype.entityType &&
                    fieldTypeRequirement.multiple &&
                    fieldTypeRequirement.fields.isNotEmpty()) {
                // These early returns give an empty list and skip the rename check below, not only
                // the create fix.
                val linkTypeName: String = fieldRequirement.name ?: return emptyList()
                val outward: String = fieldTypeRequirement.fields.first().name ?: return emptyList()
                // The first nested field names the outward end and the last names the inward end.
                // For example, fields [A, B] give outward A and inward B, while a single field [A]
                // gives A for both ends.
                val inward: String = if (fieldTypeRequirement.fields.size > 1) {
                    fieldTypeRequirement.fields.last().name ?: outward
                } else outward
                val endNames: Set<String?> = setOf(inward, outward)

                // Scans every link prototype and stops at the first one whose name matches, or
                // whose direction names (plain or localized) share any value with the two end
                // names.
                val linkType: XdIssueLinkPrototype? = XdIssueLinkPrototype.all()
                        .asIterable()
                        .firstOrNull {
                            it.name == linkTypeName ||
                                    ((setOf(it.sourceToTarget, it.targetToSource, it.localizedSourceToTarget, it.localizedTargetToSource))
                                            .intersect(endNames)
                                            .isNotEmpty())
                        }

                // A create fix is offered only when no prototype matches by name or by any end
                // name.
                if (linkType == null) {
                    possibleFixes.add(CreateIssueLinkFix(linkTypeName, outward, inward))
                }
            }

            // This test does not depend on the create branch, so a problem can offer both fixes.
            if (typeRequirement?.name == XdIssueLinkPrototype.entityType) {
                possibleFixes.add(RenameIssueLinkFix(rule, typeRequirement, fieldRequirement))
            }

            return possibleFixes
        }
}
