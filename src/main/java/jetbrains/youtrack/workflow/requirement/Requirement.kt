/*
 * Base of the requirement types. It holds an optional name and context key that the subclasses
 * shown include in equality and hashing, and it gives them an order-insensitive collection
 * comparison.
 */
package jetbrains.youtrack.workflow.requirement

abstract class Requirement {
    open var name: String? = null
    var ctxKey : String? = null

    constructor() {}

    constructor(name: String) : this() {
        this.name = name
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Requirement) return false

        if (name != other.name) return false
        if (ctxKey != other.ctxKey) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (ctxKey?.hashCode() ?: 0) 
        return result
    }

    // Order-insensitive comparison of two iterables
    protected fun deepEquals(a: Iterable<Any?>, b: Iterable<Any?>) = a - b == b - a
}
