/*
 * Property reference to XdIssueLinkPrototype.localizedName. It is built like the name reference,
 * except that set casts to String?, so it accepts null as well as a string.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object ValueResolveUtilImplFindLinkTypeResolverClosure2 : MutablePropertyReference1() {
    override val name: String
        get() = "localizedName"

    /**
     * Getter descriptor: no arguments, String result.
     */
    override fun getSignature(): String = "getLocalizedName()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdIssueLinkPrototype::class.java)

    override fun get(receiver: Any?): Any? = (receiver as XdIssueLinkPrototype).localizedName

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdIssueLinkPrototype).localizedName = value as String?
    }
}
