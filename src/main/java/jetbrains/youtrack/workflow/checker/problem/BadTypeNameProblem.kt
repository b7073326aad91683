/*
 * Reports a field whose actual type name, read from the value resolver, differs from the required
 * type name. The key and the message are rebuilt on every read.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.workflow.requirement.FieldRequirement

class BadTypeNameProblem(expectedFieldRequirement: FieldRequirement, actualValueResolver: TypedValueResolver) : TypeProblem(expectedFieldRequirement, actualValueResolver) {

    /**
     * Field Priority requiring type enum gives the key type_name_Priority_enum, so there is one
     * key per field and expected type.
     */
    override val problemKey: String
        get() = "type_name_" + expectedFieldRequirement.name + "_" + expectedFieldRequirement.type.name

    override val message: String
        get() {
            val fieldName = expectedFieldRequirement.name
            val expectedType = expectedFieldRequirement.type.name
            val actualType = actualValueResolver.typeName
            return localizer.localizedMsg("BadTypeNameProblem.Field_{0}_should_have_type_{1}_but_the_actual_field_type_is_{2}", fieldName, expectedType, actualType)
        }
}
