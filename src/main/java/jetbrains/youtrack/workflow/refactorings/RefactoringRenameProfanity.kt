package jetbrains.youtrack.workflow.refactorings

import kotlinx.dnq.query.asIterable
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry

class RefactoringRenameProfanity : XdRefactoring() {
    override fun apply() {
        val xsp: XdPlugin? = XdPlugin.find("@jetbrains/youtrack-workflow-profanity-blacklist")
        if (xsp != null) {
            xsp.name = "@jetbrains/youtrack-workflow-profanity-blocker"
            xsp.title = "Profanity Blocker"
            val script: XdPluginEntry? = xsp.entries.asIterable().firstOrNull() { xds: XdPluginEntry ->
                xds.name == "profanity-blacklist"
            }
            if (script != null) {
                script.name = "profanity-blocker"
            }
        }
        markApplied()
    }
}
