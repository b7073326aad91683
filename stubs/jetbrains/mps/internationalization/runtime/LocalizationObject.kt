// Stand-in for the host product's older localization names: the same classes as jetbrains.youtrack.core.l10n.
package jetbrains.mps.internationalization.runtime

typealias LocalizationObject = jetbrains.youtrack.core.l10n.LocalizationObject
