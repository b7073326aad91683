/*
 * Models a type requirement: a named type with allowed values, context keys, multiple and
 * primitive flags, and nested field and method requirements. The setters copy what they receive
 * into lists and turn null into empty. Merge appends another requirement's keys and values.
 * Equality compares every collection without regard to order, and hashing uses their sets to stay
 * consistent with that.
 */
package jetbrains.youtrack.workflow.requirement

class TypeRequirement : Requirement {
    private var vls : Iterable<String> = emptyList()
    private var keys : Iterable<String> = emptyList()

    var values: Iterable<String>?
      get() = vls
      set(value) {
          // The toList copy means later changes to a mutable source do not reach this object, and
          // the getter never returns null.
          vls = value?.toList() ?: emptyList()
      }

    var ctxKeys: Iterable<String>?
      get() = keys
      set(value) {
          keys = value?.toList() ?: emptyList()
      }

    var multiple = false
    var primitive = false

    var fields: Iterable<FieldRequirement> = emptyList()
    var methods: Iterable<MethodRequirement> = emptyList()

    fun merge(that : TypeRequirement) {
        // Duplicates are kept, and the argument is left unchanged; fields and methods are not
        // merged.
        keys += that.keys
        vls += that.vls
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TypeRequirement) return false
        if (!super.equals(other)) return false
        if (multiple != other.multiple) return false
        if (primitive != other.primitive) return false
        if (!deepEquals(vls, other.vls)) return false
        if (!deepEquals(keys, other.keys)) return false
        if (!deepEquals(fields, other.fields)) return false
        if (!deepEquals(methods, other.methods)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + vls.toSet().hashCode()
        result = 31 * result + keys.toSet().hashCode()
        result = 31 * result + multiple.hashCode()
        result = 31 * result + primitive.hashCode()
        result = 31 * result + fields.toSet().hashCode()
        result = 31 * result + methods.toSet().hashCode()
        return result
    }

    constructor() {}

    constructor(name: String) : this() {
        this.name = name
    }

    constructor(name: String, multi: Boolean) : this(name) {
        multiple = multi
    }
}
