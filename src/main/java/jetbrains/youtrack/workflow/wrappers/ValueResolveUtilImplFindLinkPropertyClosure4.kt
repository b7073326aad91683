/*
 * Property reference to the boolean XdIssueLinkPrototype.directed flag. get returns the flag boxed
 * as Any. set casts to non-null Boolean, so a null value or any other type makes the cast throw.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object ValueResolveUtilImplFindLinkPropertyClosure4 : MutablePropertyReference1() {
    override val name: String
        get() = "directed"

    /**
     * The descriptor suffix Z is the JVM type code for boolean.
     */
    override fun getSignature(): String = "getDirected()Z"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdIssueLinkPrototype::class.java)

    override fun get(receiver: Any?): Any? = (receiver as XdIssueLinkPrototype).directed

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdIssueLinkPrototype).directed = value as Boolean
    }
}
