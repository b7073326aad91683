/*
 * Carries the JSON body for a workflow rule that requires a field, adding a fixed "Field required"
 * code and the issue, rule, transitions and command details to the base API error. The two
 * constant fields tag every instance as a workflow "require" error.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.error.ApiError

class FieldRequiredApiError(
        error_description: String = "",
        error_field: String = "",
        val error_rule_name: String = "",
        val error_issue_id: String = "",
        val error_issue_is_draft: Boolean = false,
        val error_transitions: List<String> = ArrayList(),
        val error_original_command: String = "",
        val error_project_custom_field_id: String? = ""
) : ApiError(
        error_code = "Field required",
        error_description = error_description,
        error_field = error_field
) {
    @Suppress("unused")
    val error_type: String = "workflow"

    @Suppress("unused")
    val error_workflow_type: String = "require"

    /**
     * Equal only for the same runtime class with equal base fields, rule name, issue id,
     * transitions and original command, so the draft flag and project custom field id are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false
        other as FieldRequiredApiError
        if (error_rule_name != other.error_rule_name) return false
        if (error_issue_id != other.error_issue_id) return false
        if (error_transitions != other.error_transitions) return false
        if (error_original_command != other.error_original_command) return false
        return true
    }

    /**
     * Hashes the same four fields that equals compares, so equal errors hash equally; each step
     * sets result to 32 × result plus the field's hash.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result += 31 * result + error_rule_name.hashCode()
        result += 31 * result + error_issue_id.hashCode()
        result += 31 * result + error_transitions.hashCode()
        result += 31 * result + error_original_command.hashCode()
        return result
    }
}
