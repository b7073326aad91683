/*
 * Property reference to XdIssueLinkPrototype.name. It supplies the name, owner class and getter
 * descriptor for reflection. get and set cast the receiver. set accepts only a non-null String.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object ValueResolveUtilImplFindLinkTypeResolverClosure : MutablePropertyReference1() {
    override val name: String
        get() = "name"

    /**
     * Getter descriptor: no arguments, String result.
     */
    override fun getSignature(): String = "getName()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdIssueLinkPrototype::class.java)

    override fun get(receiver: Any?): Any? = (receiver as XdIssueLinkPrototype).name

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdIssueLinkPrototype).name = value as String
    }
}
