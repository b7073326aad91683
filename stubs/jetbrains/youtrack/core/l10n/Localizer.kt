// Stand-in for the host product's localization: the module's message bundle, with {0} arguments.
package jetbrains.youtrack.core.l10n

import jetbrains.youtrack.core.LogicException
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

class Localizer(private val bundleName: String) {
    private val bundle: ResourceBundle? by lazy {
        try {
            ResourceBundle.getBundle(bundleName)
        } catch (e: MissingResourceException) {
            null
        }
    }

    fun hasMessage(key: String) = bundle?.containsKey(key) == true

    fun isValidLocalizationId(key: String) = hasMessage(key)

    /** One locale here: the messages of the bundle */
    fun getServerLocale(): Locale = Locale.ENGLISH

    fun localizedMsg(key: String, vararg args: Any?): String {
        val pattern = if (hasMessage(key)) bundle!!.getString(key) else key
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
    open fun getMsgInLocale(locale: Locale): String = message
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
