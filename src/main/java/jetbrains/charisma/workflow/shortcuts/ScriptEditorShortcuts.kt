/*
 * Declares the script editor's keyboard shortcuts as Spring beans, each built by newKeyStroke from
 * an id under the script-editor prefix. Most set a display name and bind keys inline, pairing a
 * Macintosh Cmd binding with a Ctrl binding that names no OS; the others take their setup from a
 * passed object.
 */
package jetbrains.charisma.workflow.shortcuts

import jetbrains.charisma.shortcuts.ALT
import jetbrains.charisma.shortcuts.CMD
import jetbrains.charisma.shortcuts.CTRL
import jetbrains.charisma.shortcuts.SHIFT
import jetbrains.charisma.shortcuts.bind
import jetbrains.charisma.shortcuts.newKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * With proxyBeanMethods off, bean methods are not proxied, so one calling another would build a
 * fresh keystroke instead of returning the registered bean.
 */
@Configuration(proxyBeanMethods = false)
class ScriptEditorShortcuts {
  /**
   * Bean names must stay unique in the context, or one definition could override or clash with
   * another.
   */
  @Bean("SaveScriptScriptEditorShortcut")
  fun saveScript() = newKeyStroke("script-editor.save") {
    name = "ScriptEditorSave"
    // The Macintosh binding uses Cmd where the general binding uses Ctrl, so the two lines are
    // kept together.
    bind(UserOS.MACINTOSH) { CMD + "S" }
    bind { CTRL + "S" }
  }

  @Bean("UndoScriptScriptEditorShortcut")
  fun undo() = newKeyStroke("script-editor.undo", ScriptEditorShortcutsUndoClosure)

  @Bean("RedoScriptScriptEditorShortcut")
  fun redo() = newKeyStroke("script-editor.redo") {
    name = "ScriptEditorRedo"
    bind(UserOS.MACINTOSH) { SHIFT + CMD + "Z" }
    bind { SHIFT + CTRL + "Z" }
  }

  @Bean("ReformatCodeScriptScriptEditorShortcut")
  fun reformatCode() = newKeyStroke("script-editor.reformatCode") {
    name = "ScriptEditorReformatCode"
    // No Macintosh-specific binding is declared here.
    bind { CTRL + ALT + "L" }
  }

  @Bean("ShowTypeScriptEditorShortcut")
  fun showType() = newKeyStroke("script-editor.showType", ScriptEditorShortcutsShowTypeClosure)

  @Bean("SuggestsScriptEditorShortcut")
  fun suggests() = newKeyStroke("script-editor.suggests", ScriptEditorShortcutsSuggestsClosure)

  @Bean("ShowDocsScriptEditorShortcut")
  fun showDocs() = newKeyStroke("script-editor.showDocs", ScriptEditorShortcutsShowDocsClosure)

  @Bean("PersistentSearchScriptEditorShortcut")
  fun persistentSearch() = newKeyStroke("script-editor.persistentSearch") {
    name = "ScriptEditorPersistentSearch"
    bind(UserOS.MACINTOSH) { CMD + "F" }
    bind { CTRL + "F" }
  }

  @Bean("JumpToDefScriptEditorShortcut")
  fun jumpToDef() = newKeyStroke("script-editor.jumpToDef") {
    name = "ScriptEditorJumpToDef"
    // Alt+. here and Alt+, below pair up: jump to a definition, then jump back.
    bind { ALT + "." }
  }

  @Bean("JumpBackScriptEditorShortcut")
  fun jumpBack() = newKeyStroke("script-editor.jumpBack") {
    name = "ScriptEditorJumpBack"
    bind { ALT + "," }
  }

  @Bean("RenameScriptEditorShortcut")
  fun rename() = newKeyStroke("script-editor.rename") {
    name = "ScriptEditorRename"
    bind { SHIFT + "F6" }
  }

  @Bean("SelectNameScriptEditorShortcut")
  fun selectName() = newKeyStroke("script-editor.selectName", ScriptEditorShortcutsSelectNameClosure)
}
