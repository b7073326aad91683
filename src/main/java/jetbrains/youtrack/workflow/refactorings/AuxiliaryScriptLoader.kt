package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.scripts.loader.PackageDistribution
import jetbrains.youtrack.scripts.loader.ScriptSource
import jetbrains.youtrack.scripts.loader.ScriptsLoader
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage

object AuxiliaryScriptLoader : ScriptsLoader("predefinedWorkflows") {
    override fun getPackages() = listOf<PackageDistribution>()

    override fun processScript(scriptSource: ScriptSource, pkg: XdScriptPackage, existingScript: XdScript?) {
        super.processScript(scriptSource, pkg, existingScript)
    }
}
