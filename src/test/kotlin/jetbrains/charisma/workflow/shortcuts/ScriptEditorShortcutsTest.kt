/*
 * Reads the keystroke beans whose ids start with "script-editor." from the host's context. It
 * checks how many there are, and the names and bindings of several of them.
 */
package jetbrains.charisma.workflow.shortcuts

import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS
import jetbrains.youtrack.workflow.TestHost
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class ScriptEditorShortcutsTest {
    @Test
    fun `the script editor keystrokes are beans with their names and keys per OS`() {
        val strokes = TestHost.host.context.getBeansOfType(LocalizedKeyStroke::class.java).values
            .filter { it.id.startsWith("script-editor.") }.associateBy { it.id.removePrefix("script-editor.") }
        // Twelve beans are expected; only five are checked binding by binding.
        assertEquals(12, strokes.size)
        // Formats a stroke as its name followed by "OS=keys" pairs in the map's order, where one
        // key is null and prints as "null".
        fun keys(id: String) = strokes.getValue(id).let { s -> "${s.name} " + s.bindings.entries.joinToString { "${it.key}=${it.value}" } }
        assertEquals("ScriptEditorSave MACINTOSH=Cmd+S, null=Ctrl+S", keys("save"))
        assertEquals("ScriptEditorUndo MACINTOSH=Cmd+Z, null=Ctrl+Z", keys("undo"))
        assertEquals("ScriptEditorRedo MACINTOSH=Shift+Cmd+Z, null=Shift+Ctrl+Z", keys("redo"))
        assertEquals("ScriptEditorSuggests null=Ctrl+Space", keys("suggests"))
        assertEquals("ScriptEditorReformatCode null=Ctrl+Alt+L", keys("reformatCode"))
        // selectName's first binding is the Macintosh one.
        assertEquals(UserOS.MACINTOSH, strokes.getValue("selectName").bindings.keys.first())
    }
}
