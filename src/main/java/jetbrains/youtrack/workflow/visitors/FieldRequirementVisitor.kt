/*
 * Turns a script object registered under the key "requirement" into a field requirement. Its type
 * requirement carries the base type name, multiplicity, a primitive flag and the extra keys with
 * their resolved values. Property names are qualified through the visiting context's current path
 * before lookup.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.Requirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.mozilla.javascript.NativeObject

/**
 * These keys are read directly, and every other top-level key becomes a context key of the type
 * requirement.
 */
private val predefinedKeys = setOf("type", "name", "multi")

class FieldRequirementVisitor : ObjectVisitor<Requirement, NativeObject>(setOf("requirement")) { 
    override fun visit(o: NativeObject, ctx: VisitingContext): Requirement {
        
        // Only the type is read as required; name and multi may be absent.
        val type = o.getRequiredProperty(ctx.toFqn("type"), "string", String::class.java)
        val fieldName = o.getProperty(ctx.toFqn("name"), "string", String::class.java)
        val multi = o.getProperty(ctx.toFqn("multi"), "boolean", Boolean::class.java)

        // Each extra key maps to the name (login for users) of its object value, or to the key itself
        val keyValuePairs = o.entries
                .filter { e -> !predefinedKeys.contains(e.key) }
                .map {
                    val key = it.key as String
                    val value = it.value
                    key to
                            if (value is NativeObject) value.getProperty(ctx.toFqn(if (type == "User.fieldType") "login" else "name"), "string", String::class.java)
                                    ?: key
                            else
                                key
                }.toMap()

        // Example: "User.fieldType" gives the base name "User", while a type without the suffix is
        // kept whole because indexOf returns -1.
        val suffixStart = type.indexOf(".fieldType")
        return FieldRequirement().apply {
            run { if (fieldName != null) name = fieldName }
            this.type = TypeRequirement().apply {
                name = if (suffixStart == -1) type else type.substring(0, suffixStart)
                multiple = multi ?: false
                // The check uses the trimmed name, so the suffix cannot hide a primitive type.
                primitive = YPrimitiveType.getPrimitiveTypes().contains(name)
                // Keys and values come from one insertion-ordered map, so they line up by
                // position.
                ctxKeys = keyValuePairs.keys
                values = keyValuePairs.values
            }
        }
    }
}
