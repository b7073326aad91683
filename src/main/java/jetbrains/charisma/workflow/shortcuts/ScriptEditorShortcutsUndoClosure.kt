/*
 * Invoking this object names the given key stroke and binds Command+Z for Macintosh, plus
 * Control+Z through a bind call with no OS argument.
 */
package jetbrains.charisma.workflow.shortcuts

import jetbrains.charisma.shortcuts.CMD
import jetbrains.charisma.shortcuts.CTRL
import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS

internal object ScriptEditorShortcutsUndoClosure : ((LocalizedKeyStroke) -> Unit) by { stroke ->
    stroke.name = "ScriptEditorUndo"
    stroke.bind(UserOS.MACINTOSH, key = { CMD + "Z" })
    stroke.bind(key = { CTRL + "Z" })
}
