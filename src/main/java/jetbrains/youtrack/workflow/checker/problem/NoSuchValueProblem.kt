/*
 * Describes a value a rule expects but a project field lacks, and ties it to one project rather
 * than marking it global. The project, the resolver's type name and the value identify it. A fix
 * that adds the value is offered only for custom reference field resolvers whose prototype has a
 * field in the project.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.impl.CustomReferenceFieldValueResolver
import jetbrains.youtrack.workflow.checker.problem.fix.AddValueToCustomFieldFix
import jetbrains.youtrack.workflow.checker.problem.fix.QuickFix
import jetbrains.youtrack.workflow.requirement.TypeRequirement

open class NoSuchValueProblem(val project: XdProject,
                              val typeRequirement: TypeRequirement?,
                              val entityValueResolver: EntityValueResolver?,
                              val expectedValue: String) : ValidationProblem() {
    override val problemKey: String
        get() = "value_${(entityValueResolver as? CustomReferenceFieldValueResolver)?.prototype?.name}_${expectedValue}"

    override val message: String
        get() = localizer.localizedMsg("NoSuchValueProblem.Add_value_{0}_to_the_field_{1}", expectedValue, entityValueResolver?.typeName ?: "")

    override val quickFixes: Iterable<QuickFix>
        get() = when (entityValueResolver) {
            is CustomReferenceFieldValueResolver ->
                entityValueResolver
                    .prototype
                    .getProjectCustomField(project)
                    ?.let { listOf(AddValueToCustomFieldFix(it, expectedValue)) } ?: emptyList()
            else ->
                super.quickFixes

        }


    override val global: Boolean get() = false

    override fun equals(other: Any?): Boolean =
        (this === other) || run {
            if (other is NoSuchValueProblem) {
                project == other.project
                    && equalsEntityValueResolver(other.entityValueResolver)
                    && expectedValue == other.expectedValue
            } else {
                false
            }
        }

    /**
     * Built from the same three parts that equals compares, so equal problems hash alike.
     */
    override fun hashCode(): Int = project.hashCode().xor(entityValueResolver?.typeName.hashCode()).xor(expectedValue.hashCode())

    private fun equalsEntityValueResolver(that: EntityValueResolver?): Boolean {
        return entityValueResolver?.typeName == that?.typeName
    }

}
