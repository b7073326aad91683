package jetbrains.charisma.workflow.shortcuts

import jetbrains.charisma.shortcuts.CMD
import jetbrains.charisma.shortcuts.CTRL
import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS

internal object ScriptEditorShortcutsShowTypeClosure : ((LocalizedKeyStroke) -> Unit) by { stroke ->
    stroke.name = "ScriptEditorShowType"
    /**
     * Macintosh gets CMD; the call below passes no UserOS and uses CTRL.
     */
    stroke.bind(UserOS.MACINTOSH, key = { CMD + "I" })
    stroke.bind(key = { CTRL + "I" })
}
