package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.error.ApiError

/*
This ApiError is used to transfer detailed assertion exception data to clients.
All meta information about workflow is manually added to non-persistent Api error
*/
class AssertApiError(error_description: String = "",
                      val error_rule_name : String = "",
                      val error_issue_id : String = "",
                      val error_issue_is_draft: Boolean = false) : ApiError("Assertion failed", error_description = error_description) {

    /**
     * These fixed markers let clients tell a workflow assertion apart from other API errors.
     */
    val error_type = "workflow"
    val error_workflow_type = "assert"

    /**
     * Equality checks the superclass state, rule name and issue id, and the hash code uses the
     * same parts, so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false
        other as AssertApiError
        if (error_rule_name != other.error_rule_name) return false
        if (error_issue_id != other.error_issue_id) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + error_rule_name.hashCode()
        result = 31 * result + error_issue_id.hashCode()
        return result
    }
}
