// Stand-in for the host product's localization API: the same localizer as jetbrains.youtrack.core.l10n.
package jetbrains.youtrack.api.l10n

import jetbrains.youtrack.core.l10n.Localizer
import kotlin.properties.ReadOnlyProperty

@get:JvmName("localizerInstance")
val localizer: Localizer get() = jetbrains.youtrack.core.l10n.localizer

fun getLocalizer() = localizer

/** A message looked up each time it is read */
fun localize0(key: String) = ReadOnlyProperty<Any?, () -> String> { _, _ -> { localizer.localizedMsg(key) } }

fun localize1(key: String) = ReadOnlyProperty<Any?, (Any?) -> String> { _, _ -> { arg -> localizer.localizedMsg(key, arg) } }
