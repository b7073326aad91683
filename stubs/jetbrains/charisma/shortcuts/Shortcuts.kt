// Stand-in for the host product's keyboard shortcuts: keystroke beans with their keys per user OS.
package jetbrains.charisma.shortcuts

import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS

/** Modifier keys pressed together */
class Modifiers(val keys: List<String>) {
    operator fun plus(other: Modifiers) = Modifiers(keys + other.keys)
    operator fun plus(key: String) = KeyCombination(keys, key)
}

class KeyCombination(val modifiers: List<String>, val key: String) {
    override fun toString() = (modifiers + key).joinToString("+")
}

val ALT = Modifiers(listOf("Alt"))
val CMD = Modifiers(listOf("Cmd"))
val CTRL = Modifiers(listOf("Ctrl"))
val SHIFT = Modifiers(listOf("Shift"))

object KeyList {
    const val SPACE = "Space"
}

fun newKeyStroke(id: String, init: LocalizedKeyStroke.() -> Unit) = LocalizedKeyStroke(id).apply(init)

/** Binds the keys on the given OS, or on every other OS when none is given */
fun LocalizedKeyStroke.bind(os: UserOS? = null, key: () -> KeyCombination) {
    bindings[os] = key()
}
