/*
 * A mutable Kotlin property reference to the fullName of one Rule, bound at construction. Reads
 * and writes go straight to the rule's property through the receiver, and the name, JVM getter
 * descriptor and owner class describe that property for reflection.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.scripts.persistent.ScriptFullName
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Property reference to [Rule.fullName].
 */
internal class RuleSetOwnerClosure (rule: Rule) : MutablePropertyReference0 ( rule ) {

    override val name: String
        get() = "fullName"

    override fun getSignature(): String {
        return "getFullName()Ljetbrains/youtrack/scripts/persistent/ScriptFullName;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Rule::class.java)
    }

    override fun get(): Any? {
        return (receiver as Rule).fullName
    }

    /**
     * A value that is not a ScriptFullName makes the cast throw ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as Rule).fullName = value as ScriptFullName
    }
}
