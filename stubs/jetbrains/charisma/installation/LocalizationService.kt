// Stand-in for the host product's localization service: English only.
package jetbrains.charisma.installation

import java.util.Locale

object localizationService {
    val serverLocale: Locale get() = Locale.ENGLISH

    fun isDefaultLocale(locale: Locale) = locale.language == Locale.ENGLISH.language
}
