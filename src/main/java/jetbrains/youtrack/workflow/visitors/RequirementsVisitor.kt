/*
 * Turns a script's requirements object into a list of TypeRequirement entries. visit maps each
 * named entry through toRequirement. toRequirement reads the entry's type with retrieveType and
 * then either hands field and link types to other visitors through ctx.visit, or builds a
 * TypeRequirement from a login, id or name value. Field requirements are gathered under one
 * "Issue" TypeRequirement, and type requirements that share a name are merged into one entry.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.Requirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable

class RequirementsVisitor : ObjectVisitor<List<TypeRequirement>, NativeObject>(setOf("requirements")) {
    override fun visit(o: NativeObject, ctx: VisitingContext): List<TypeRequirement> {
        val issueReq = TypeRequirement("Issue")
        // Every key must be a String and every value a NativeObject, otherwise the casts throw.
        val requirements = o.entries.map { (name, no) -> toRequirement(name as String, no as NativeObject, ctx) }
        issueReq.fields = requirements.mapNotNull { it as? FieldRequirement }
        // The map is seeded with "Issue" so that a type requirement named "Issue" merges into the
        // entry holding the field requirements instead of replacing it.
        val ret = mutableMapOf<String?, TypeRequirement>("Issue" to issueReq)
        // type requirements with the same name are merged into one
        for (typeReq in requirements.mapNotNull { it as? TypeRequirement }) {
            val name = typeReq.name
            val existing = ret[name]
            if (existing != null) {
                existing.merge(typeReq)
            } else {
                // A type requirement with a null name and no match in the map is dropped from the
                // result.
                if (name != null) {
                    ret[name] = typeReq
                }
            }
        }
        return ret.values.toList()
    }

    private fun toRequirement(name: String, no: NativeObject, ctx: VisitingContext): Requirement {
        val type = retrieveType(no, ctx)
        if (isFieldType(type)) {
            val requirement = ctx.visit("requirement", no, name) as Requirement
            requirement.name = requirement.name ?: name
            requirement.ctxKey = name
            return requirement
        }
        if (isLinkType(type)) {
            val requirement = ctx.visit("issueLinkRequirement", no, name) as Requirement
            requirement.name = requirement.name ?: name
            requirement.ctxKey = name
            return requirement
        }
        // The property that identifies the entity depends on the type: a "User" entry reads
        // "login", an "Issue" entry reads "id", and any other type reads "name".
        val propName = when (type) {
            "User" -> "login"
            "Issue" -> "id"
            else -> "name"
        }
        val value = no.getProperty(ctx.toFqn(propName), "string", String::class.java)
        val requirement = TypeRequirement(type)
        requirement.ctxKeys = listOf(name)
        // When the property is absent, the entry's key stands in as the value. For example, key
        // "assignee" with type "User" and no login gives the value "assignee".
        requirement.values = listOf(value ?: name)
        return requirement
    }

    /**
     * A string type is accepted only if isFieldType matches it. An object type is resolved through
     * its nested "type.$type" string. Either failing case throws the localized error for the rule.
     */
    private fun retrieveType(o: NativeObject, ctx: VisitingContext): String =
        o.getRequiredProperty(ctx.toFqn("type"), "string|Object", arrayOf(String::class.java, Scriptable::class.java)).let {
            val error = localizer.localizedMsg(
                "RequirementVisitor.Unexpected_requirement_type_See_documentation_of_list_of_allowed_types")
            when (it) {
                is String -> {
                    it.takeIf { isFieldType(it) } ?: throw constructException(ctx.ruleName, error)
                }
                else -> {
                    (it as Scriptable).getProperty(ctx.toFqn("type.\$type"), "string", String::class.java)
                            ?: throw constructException(ctx.ruleName, error)
                }
            }
        }

    private fun isFieldType(type: String): Boolean {
        // Matches any name ending in ".fieldType" or any name listed among the primitive types.
        return type.endsWith(".fieldType") || YPrimitiveType.getPrimitiveTypes().contains(type)
    }

    private fun isLinkType(type: String): Boolean {
        return XdIssueLinkPrototype.entityType == type;
    }
}
