/*
 * Reports a field whose single- or multi-value cardinality differs from what a requirement
 * expects. The key and the message are rebuilt on every read from the inherited expected
 * requirement.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.workflow.requirement.FieldRequirement

class BadCardinalityProblem(expectedFieldRequirement: FieldRequirement, actualValueResolver: TypedValueResolver) : TypeProblem(expectedFieldRequirement, actualValueResolver) {

    /**
     * A required multi-value field Assignees gives the key cardinality_Assignees_true.
     */
    override val problemKey: String
        get() = "cardinality_" + expectedFieldRequirement.name + "_" + expectedFieldRequirement.type.multiple

    override val message: String
        get() {
            val expectedFieldType = localizer.localizedMsg(if (expectedFieldRequirement.type.multiple) "BadCardinalityProblem.multi-value" else "BadCardinalityProblem.single-value")
            return localizer.localizedMsg("BadCardinalityProblem.Field_{0}_should_be_{expected_type}", expectedFieldRequirement.name, expectedFieldType)
        }
}
