/*
 * Builds a field requirement from a "field" script object. It sets a name only when one is
 * present, and otherwise uses the no-argument constructor.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import org.mozilla.javascript.NativeObject

class FieldVisitor : ObjectVisitor<FieldRequirement, NativeObject>(setOf("field")) {
    override fun visit(o: NativeObject, ctx: VisitingContext): FieldRequirement {
        val name = o.getProperty(ctx.toFqn("name"), "string", String::class.java)
        return if (name != null) FieldRequirement(name) else FieldRequirement()
    }
}
