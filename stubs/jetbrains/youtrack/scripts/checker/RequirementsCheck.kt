// Stand-in for the host product's check of a rule's requirements in a project: each custom field the rule requires
// is a field of the project and has the values the rule names.
package jetbrains.youtrack.scripts.checker

import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.workflow.model.Rule
import org.springframework.stereotype.Component

@Component
class RequirementsCheck : ApplicabilityCheck {
    override fun check(project: XdProject, pluggableObject: PluggableObject): List<ValidationProblem> =
        (pluggableObject as? Rule)?.requirements.orEmpty().take(1).flatMap { it.fields }.filter { it.type.name != "IssueLinkPrototype" }.mapNotNull { field ->
            val name = field.name ?: return@mapNotNull null
            val projectField = getProjectCustomField(project, name) ?: return@mapNotNull Problem("No field $name in ${project.shortName}")
            (field.type.values ?: emptyList()).firstOrNull { projectField.findValue(it) == null }?.let { Problem("No value $it of $name in ${project.shortName}") }
        }

    private class Problem(private val text: String) : ValidationProblem() {
        override fun getMessage() = text
        override fun getProblemKey() = text
    }
}
