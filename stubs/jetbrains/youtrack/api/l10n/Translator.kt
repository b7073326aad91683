// Stand-in for the host product's translators: beans told when the server's locale changes.
package jetbrains.youtrack.api.l10n

import java.util.Locale

interface ITranslator {
    fun getOrdinal(): Int
    fun toLocale(fromLocale: Locale, toLocale: Locale)
}
