/*
 * Missing-project problem that passes its message key and project name to SimpleValidationProblem,
 * and builds a key from that name.
 */
package jetbrains.youtrack.workflow.checker.problem

class NoSuchProjectProblem(val requiredProjectName: String) : SimpleValidationProblem("NoSuchProjectProblem.Required_Project_with_Name_{0}_not_found", requiredProjectName) {
    override val problemKey: String
        get() = "require_project_$requiredProjectName"
}
