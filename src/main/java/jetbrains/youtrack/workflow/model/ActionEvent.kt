/*
 * Represents an action event whose command, when accepted as a localization id, is resolved to a
 * localized message on each read, and otherwise stays the raw command.
 */
package jetbrains.youtrack.workflow.model

import java.util.Locale

import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.localizer

class ActionEvent(command: String) : Event(command) {

    private var nameLocalizationObject: LocalizationObject? = null

    init {
        if (localizer.isValidLocalizationId(command)) {
            // create localization object, this will allow to implicitly localize command names
            nameLocalizationObject = LocalizationObject(command)
        }
    }

    /**
     * Lowercases with the root locale so keys match in every locale, falling back to name when no
     * localization object exists.
     */
    fun getKeyInLocale(locale: Locale) =
        (nameLocalizationObject?.getMsgInLocale(locale) ?: name).lowercase(Locale.ROOT)

    override val name: String = command
        get() = nameLocalizationObject?.getMsgInLocale(localizer.getServerLocale()) ?: field
}
