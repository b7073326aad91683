/*
 * Extends TypeChecker for MPS workflows by translating resolver type names before the primitive
 * comparison. A "dateTime" resolver then matches an "instant" requirement, and "text" matches
 * "string". Names not in the map are compared unchanged.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.scripts.wrappers.ValueResolveUtil
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement

open class MpsTypeChecker(listener: TypeProblemListener, globalResolver: ValueResolveUtil) : TypeChecker(listener, globalResolver) {
    private val typesMapping = mapOf("dateTime" to "instant", "text" to "string")
    override fun checkPrimitiveType(fieldRequirement: FieldRequirement, fieldType: TypeRequirement, resolver: TypedValueResolver) {
        val typeName = resolver.typeName
        val mappedTypeName = typesMapping.getOrDefault(typeName, typeName)

        // The comparison ignores case. It also accepts the primitive name that YPrimitiveType
        // derives from the required type name.
        if (!(mappedTypeName.equals(fieldType.name, true) ||
                        mappedTypeName.equals(YPrimitiveType.getPrimitiveTypeName(fieldType.name), true))) {
            listener.badTypeName(fieldRequirement, resolver)
        }
    }
}
