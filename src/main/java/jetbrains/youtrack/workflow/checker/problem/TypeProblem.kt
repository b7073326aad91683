/*
 * Base for global problems that pair an expected field requirement with the resolver of the actual
 * value.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.workflow.requirement.FieldRequirement

abstract class TypeProblem(val expectedFieldRequirement: FieldRequirement,
                           val actualValueResolver: TypedValueResolver) : ValidationProblem() {
    override val global: Boolean get() = true
}
