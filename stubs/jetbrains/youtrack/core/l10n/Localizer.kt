// Stand-in for the host product's localization: the module's message bundle, with {0} arguments.
package jetbrains.youtrack.core.l10n

import jetbrains.youtrack.core.LogicException
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

class Localizer(private val bundleName: String) {
    @Volatile
    private var serverLocale: Locale = Locale.ENGLISH
    private val bundles = java.util.concurrent.ConcurrentHashMap<Locale, java.util.Optional<ResourceBundle>>()

    /** The bundle of the locale, falling back to the base bundle (not to the JVM's locale) */
    private fun bundle(locale: Locale): ResourceBundle? = bundles.getOrPut(locale) {
        java.util.Optional.ofNullable(try {
            ResourceBundle.getBundle(bundleName, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT))
        } catch (e: MissingResourceException) {
            null
        })
    }.orElse(null)

    private val bundle: ResourceBundle? get() = bundle(Locale.ROOT)

    fun hasMessage(key: String) = bundle?.containsKey(key) == true

    fun isValidLocalizationId(key: String) = hasMessage(key)

    fun getServerLocale(): Locale = serverLocale

    /** Set by the host when the server's locale changes */
    fun setServerLocale(locale: Locale) {
        serverLocale = locale
    }

    fun localizedMsg(key: String, vararg args: Any?): String = localizedMsgInLocale(serverLocale, key, *args)

    fun localizedMsgInLocale(locale: Locale, key: String, vararg args: Any?): String {
        val pattern = if (hasMessage(key)) bundle(locale)!!.getString(key) else key
        return args.foldIndexed(pattern) { i, text, arg -> text.replace("{$i}", arg.toString()) }
    }

    fun <T> doInServerLocale(block: () -> T): T = block()
}

@get:JvmName("localizerInstance")
val localizer = Localizer("jetbrains.youtrack.workflow.messages")

fun getLocalizer() = localizer

open class LocalizationObject(val key: String, vararg val args: Any?) {
    open val message: String get() = localizer.localizedMsg(key, *args)
    val localizedMessage: String get() = message
    val defaultMessage: String get() = message
    open fun getMsgInLocale(locale: Locale): String = localizer.localizedMsgInLocale(locale, key, *args)
    override fun toString() = message
}

/** A text that is not localized */
class IdentityLocalizationObject(private val text: String) : LocalizationObject(text) {
    override val message: String get() = text
}

/** Parts shown one after another */
class CompositeLocalizationObject : LocalizationObject("") {
    private val parts = mutableListOf<LocalizationObject>()

    fun append(part: LocalizationObject) {
        parts += part
    }

    override val message: String get() = parts.joinToString("") { it.message }
}

open class LocalizedLogicException(val localizationObject: LocalizationObject, cause: Throwable? = null) :
    LogicException(localizationObject.message, cause)
