package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage

class RefactoringRenameProfanity : XdRefactoring() {
    override fun apply() {
        val xsp: XdScriptPackage? = XdScriptPackage.find("@jetbrains/youtrack-workflow-profanity-blacklist")
        if (xsp != null) {
            xsp.name = "@jetbrains/youtrack-workflow-profanity-blocker"
            xsp.title = "Profanity Blocker"
            val script: XdScript? = xsp.rules.asIterable().firstOrNull() { xds: XdScript ->
                xds.name == "profanity-blacklist"
            }
            if (script != null) {
                script.name = "profanity-blocker"
            }
        }
        markApplied()
    }
}
