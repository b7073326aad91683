/*
 * Invoking this object names the given key stroke and binds Shift+F1 through one bind call with no
 * OS argument.
 */
package jetbrains.charisma.workflow.shortcuts

import jetbrains.charisma.shortcuts.SHIFT
import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke

internal object ScriptEditorShortcutsShowDocsClosure : ((LocalizedKeyStroke) -> Unit) by { stroke ->
    stroke.name = "ScriptEditorShowDocs"
    stroke.bind(key = { SHIFT + "F1" })
}
