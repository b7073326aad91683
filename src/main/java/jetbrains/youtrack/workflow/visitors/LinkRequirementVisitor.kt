/*
 * Maps an "issueLinkRequirement" script object to a field requirement typed as the issue link
 * prototype entity. Its fields are issue-typed requirements named after the outward and, if given,
 * inward link names. Both the link type and each side are marked multiple.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.Requirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.mozilla.javascript.NativeObject

class LinkRequirementVisitor : ObjectVisitor<Requirement, NativeObject>(setOf("issueLinkRequirement")) {
    override fun visit(o: NativeObject, ctx: VisitingContext): Requirement {
        val outwardName: String = o.getRequiredProperty(ctx.toFqn("outward"), "string", String::class.java)
        // This is optional, and without it the link type gets a single field.
        val inwardName: String? = o.getProperty(ctx.toFqn("inward"), "string", String::class.java)

        val fieldName = o.getProperty(ctx.toFqn("name"), "string", String::class.java)

        return FieldRequirement().apply {
            if (fieldName != null) name = fieldName
        }.apply {
            type = TypeRequirement(linkTypeName).apply {
                this.multiple = true
                val fields = arrayListOf(issueLinkType(outwardName))
                this.fields = fields
                if (inwardName != null) {
                    fields.add(issueLinkType(inwardName))
                }
            }
        }
    }

    /**
     * Read from the link prototype's entity type on each access.
     */
    val linkTypeName: String get() = XdIssueLinkPrototype.entityType

    /**
     * Each side is a multiple-valued requirement of issue entities, named after its link
     * direction.
     */
    fun issueLinkType(name: String): FieldRequirement =
            FieldRequirement(name).apply { type = TypeRequirement(XdIssue.entityType).apply { multiple = true } }
}
