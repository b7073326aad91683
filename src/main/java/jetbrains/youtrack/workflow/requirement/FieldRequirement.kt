/*
 * Models a named field requirement, adding its type requirement to the name and context-key
 * equality of the base class.
 */
package jetbrains.youtrack.workflow.requirement

class FieldRequirement : Requirement {
    lateinit var type : TypeRequirement

    constructor() {}
    constructor(name: String) : super(name) {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FieldRequirement) return false
        if (!super.equals(other)) return false
        // Both equals and hashCode read type, which throws if it was never assigned.
        if (type != other.type) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }
}
