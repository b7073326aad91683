/*
 * Invoking this object names the given key stroke and binds Command+period for Macintosh, plus
 * Control+period through a bind call with no OS argument.
 */
package jetbrains.charisma.workflow.shortcuts

import jetbrains.charisma.shortcuts.CMD
import jetbrains.charisma.shortcuts.CTRL
import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS

/**
 * The object is the function itself, so invoking it runs the delegated lambda on the stroke.
 */
internal object ScriptEditorShortcutsSelectNameClosure : ((LocalizedKeyStroke) -> Unit) by { stroke ->
    stroke.name = "ScriptEditorSelectName"
    stroke.bind(UserOS.MACINTOSH, key = { CMD + "." })
    stroke.bind(key = { CTRL + "." })
}
