// Stand-in for the host product's kinds of access to custom fields.
package jetbrains.youtrack.core.security

object Security {
    enum class CustomFieldsAccess { UNSORTED_READ }
}
