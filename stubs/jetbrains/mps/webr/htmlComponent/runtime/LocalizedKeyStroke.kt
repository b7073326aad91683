// Stand-in for the host product's LocalizedKeyStroke: a named shortcut and its keys per user OS.
package jetbrains.mps.webr.htmlComponent.runtime

import jetbrains.charisma.shortcuts.KeyCombination
import jetbrains.mps.webr.runtime.util.UserOS

class LocalizedKeyStroke(val id: String) {
    var name: String? = null
    /** keys per OS; the null key holds the keys of every OS not named */
    val bindings = linkedMapOf<UserOS?, KeyCombination>()
}
