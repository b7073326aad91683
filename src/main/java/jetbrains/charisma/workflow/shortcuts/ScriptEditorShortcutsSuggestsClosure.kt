/*
 * Invoking this object names the given key stroke and binds Control+Space, taking the space key
 * from KeyList rather than a string literal.
 */
package jetbrains.charisma.workflow.shortcuts

import jetbrains.charisma.shortcuts.CTRL
import jetbrains.charisma.shortcuts.KeyList
import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke

internal object ScriptEditorShortcutsSuggestsClosure : ((LocalizedKeyStroke) -> Unit) by { stroke ->
    stroke.name = "ScriptEditorSuggests"
    stroke.bind(key = { CTRL + KeyList.SPACE })
}
