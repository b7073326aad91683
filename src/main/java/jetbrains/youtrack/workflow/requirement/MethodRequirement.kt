/*
 * Models a method requirement by its return type and parameter types, ignoring parameter order in
 * equality and hashing.
 */
package jetbrains.youtrack.workflow.requirement

class MethodRequirement : Requirement() {
    var returnType: TypeRequirement? = null
    var paramTypes: Iterable<TypeRequirement>? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MethodRequirement) return false
        if (!super.equals(other)) return false
        if (returnType != other.returnType) return false
        val otherPt = other.paramTypes
        // When either parameter list is null, the two match only if both are null.
        return paramTypes?.let { pt -> otherPt?.let { opt -> deepEquals(pt, opt) } } ?: (paramTypes === otherPt)
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (returnType?.hashCode() ?: 0)
        // Hashing the parameters as a set keeps the hash independent of order, consistent with
        // equals.
        result = 31 * result + (paramTypes?.toSet()?.hashCode() ?: 0)
        return result
    }
}
