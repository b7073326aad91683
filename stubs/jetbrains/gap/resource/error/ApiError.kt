// Stand-in for the host product's REST error body.
package jetbrains.gap.resource.error

open class ApiError(val error: String? = null, val error_description: String? = null, val error_field: String? = null, val error_code: String? = null) {
    constructor(error: String, error_description: String, error_developer_message: String) : this(error, "$error_description: $error_developer_message")

    override fun equals(other: Any?) = other is ApiError && other.error == error && other.error_description == error_description
    override fun hashCode() = error.hashCode() * 31 + error_description.hashCode()
}

class BadEntityTypeException(actual: Class<*>, expected: Class<*>, message: String) : javax.ws.rs.BadRequestException(message)
