/*
 * Walks a TypeRequirement tree against value resolvers and reports each mismatch to a
 * TypeProblemListener instead of stopping at the first one. For each named field it resolves a
 * property, or a link type for issue-link requirements. It then compares primitiveness, type name
 * and cardinality, and recurses into entity-typed fields through checkType. After the fields, each
 * required enum value is looked up. Subclasses override checkPrimitiveType to change how primitive
 * names match.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.ValueResolveUtil
import jetbrains.youtrack.scripts.wrappers.impl.SimpleValueResolver
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement

open class TypeChecker(protected val listener: TypeProblemListener, private val globalResolver: ValueResolveUtil) {

    fun check(requirement: TypeRequirement, resolver: EntityValueResolver) {
        checkType(requirement, resolver)
    }

    private fun checkType(typeRequirement: TypeRequirement, entityValueResolver: EntityValueResolver) {
        checkFields(typeRequirement, entityValueResolver)
        checkValues(typeRequirement, entityValueResolver)
    }

    /**
     * Each required value that the resolver cannot resolve as an enum reference is reported on its
     * own.
     */
    private fun checkValues(typeRequirement: TypeRequirement?, entityValueResolver: EntityValueResolver) {
        typeRequirement?.values?.forEach {
            if (entityValueResolver.resolveEnumReference(it) == null) {
                listener.noSuchValue(typeRequirement, entityValueResolver, it)
            }
        }
    }

    private fun checkFields(typeRequirement: TypeRequirement, typeResolver: TypedValueResolver) {
        for (fieldRequirement in typeRequirement.fields) {
            val requiredTypeName = fieldRequirement.type.name
            val propertyName = fieldRequirement.name
            // Field requirements without a name are skipped.
            propertyName?.apply {

                // Issue-link requirements are looked up by name among link types through the
                // global resolver, not as properties of the current type.
                val valueResolver: PropertyValueResolver? =
                        if (requiredTypeName == XdIssueLinkPrototype.entityType)
                            globalResolver.findLinkTypeResolver(null, null, this)
                        else
                            typeResolver.resolveProperty(this)
                if (valueResolver == null) {
                    // With no resolver, a custom field prototype that has this name but a
                    // different type counts as a type mismatch. Otherwise the field is reported as
                    // missing.
                    val field = XdCustomFieldPrototype.findPrototype(this)
                    val fieldType = field?.type

                    if (fieldType != null
                            && requiredTypeName != fieldType.valueType
                            && requiredTypeName != fieldType.name
                            && requiredTypeName != XdIssueLinkPrototype.entityType
                            && !YPrimitiveType.getPrimitiveTypeName(requiredTypeName).equals(fieldType.valueType, true)) {
                        // This resolver only carries the actual field type name into the report.
                        val resolver = SimpleValueResolver(null, fieldType.name)
                        listener.badTypeName(fieldRequirement, resolver)
                    } else {
                        listener.noSuchField(typeRequirement, fieldRequirement)
                    }

                } else {
                    checkField(fieldRequirement, valueResolver as TypedValueResolver)
                }
            }
        }
    }

    fun checkField(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
        val fieldType = fieldRequirement.type
        // Primitiveness must agree first. A primitive resolver against a non-primitive requirement
        // is reported as a bad type name, and no further checks run for that field.
        if (resolver.isPrimitive != fieldType.primitive) {
            listener.badTypeName(fieldRequirement, resolver)
        } else if (resolver.isPrimitive) {
            checkPrimitiveType(fieldRequirement, fieldType, resolver)
        } else if (!compatibleWith(fieldType, resolver)) {
            listener.badTypeName(fieldRequirement, resolver)
        } else {
            // A cardinality mismatch is reported, but the nested checks still run.
            if (resolver.isMultiple != fieldType.multiple) {
                listener.badCardinality(fieldRequirement, resolver)
            }
            // Recursing here checks the whole nested requirement tree in one call. The cast relies
            // on non-primitive resolvers being entity resolvers.
            checkType(fieldType, resolver as EntityValueResolver)
        }
    }

    /**
     * A direct name match ignores case, but the lookup in enumFieldCompatibleTypes is
     * case-sensitive.
     */
    private fun compatibleWith(typeRequirement: TypeRequirement, resolver: TypedValueResolver): Boolean {
        // EnumField accepts any of the types in enumFieldCompatibleTypes
        return typeRequirement.name.equals(resolver.typeName, true) ||
                (typeRequirement.name == "EnumField" && enumFieldCompatibleTypes.contains(resolver.typeName))
    }

    /**
     * A primitive type matches if the resolver type name equals the required name, or its
     * YPrimitiveType primitive name, ignoring case.
     */
    protected open fun checkPrimitiveType(fieldRequirement: FieldRequirement, fieldType: TypeRequirement, resolver: TypedValueResolver) {
        val typeName = resolver.typeName
        if (!(typeName.equals(fieldType.name, true) ||
                        typeName.equals(YPrimitiveType.getPrimitiveTypeName(fieldType.name), true))) {
            listener.badTypeName(fieldRequirement, resolver)
        }
    }
}
