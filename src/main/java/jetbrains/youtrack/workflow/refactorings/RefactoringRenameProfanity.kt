/*
 * Renames a plugin found by its exact name, and renames one of its entries as well. The
 * refactoring is marked applied whether or not that plugin exists.
 */
package jetbrains.youtrack.workflow.refactorings

import kotlinx.dnq.query.asIterable
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry

class RefactoringRenameProfanity : XdRefactoring() {
    override fun apply() {
        val plugin: XdPlugin? = XdPlugin.find("@jetbrains/youtrack-workflow-profanity-blacklist")
        if (plugin != null) {
            plugin.name = "@jetbrains/youtrack-workflow-profanity-blocker"
            plugin.title = "Profanity Blocker"
            // Only the first entry with the matching name is renamed. If none matches, the plugin
            // keeps its new name and title anyway.
            val script: XdPluginEntry? = plugin.entries.asIterable().firstOrNull() { entry: XdPluginEntry ->
                entry.name == "profanity-blacklist"
            }
            if (script != null) {
                script.name = "profanity-blocker"
            }
        }
        // Runs unconditionally, so a missing plugin still counts as done.
        markApplied()
    }
}
