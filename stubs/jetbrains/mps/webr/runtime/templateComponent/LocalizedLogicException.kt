// Stand-in for the host product's older name of the localized business-rule exception.
package jetbrains.mps.webr.runtime.templateComponent

typealias LocalizedLogicException = jetbrains.youtrack.core.l10n.LocalizedLogicException
