/*
 * Resolves a "fieldValue" script object to its required name string, qualified by the current
 * path.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import org.mozilla.javascript.NativeObject

class FieldValueVisitor : ObjectVisitor<String, NativeObject>(setOf("fieldValue")) {
    override fun visit(o: NativeObject, ctx: VisitingContext): String = o.getRequiredProperty(ctx.toFqn("name"), "string", String::class.java)
}
