/*
 * Singleton script loader under the predefinedWorkflows key that declares no packages of its own
 * and hands each script straight to the base loader's processing.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.scripts.loader.PackageDistribution
import jetbrains.youtrack.scripts.loader.ScriptSource
import jetbrains.youtrack.scripts.loader.ScriptsLoader
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry

object AuxiliaryScriptLoader : ScriptsLoader("predefinedWorkflows") {
    /**
     * The empty list means this loader supplies no package distributions itself.
     */
    override fun getPackages() = listOf<PackageDistribution>()

    override fun processScript(scriptSource: ScriptSource, pkg: XdPlugin, existingScript: XdPluginEntry?) {
        super.processScript(scriptSource, pkg, existingScript)
    }
}
