/*
 * Reports workflow usage as named integer counts for statistics collection. Each read of intParams
 * opens a transaction, gathers the distinct script packages that have at least one enabled entry
 * configuration, and counts them by language and by bundled-name prefix. The auto-attach count is
 * taken over all packages, attached or not.
 */
package jetbrains.youtrack.workflow.statistics

import jetbrains.charisma.statistics.StateProvider
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.startsWith
import org.springframework.stereotype.Service

@Service
class WorkflowStatisticsProvider : StateProvider {
    override val featureName = "Workflow"
    /**
     * Recomputed on every access, so the numbers reflect the database at call time.
     */
    override val intParams: Map<String, Int>
        get() = transactional {
            // Disabled configurations are ignored, and an entry with several enabled
            // configurations appears once.
            val attachedScripts = XdPluginEntryConfiguration.query(XdPluginEntryConfiguration::enabled eq true)
                .mapDistinct(XdPluginEntryConfiguration::entry)
            // A package with, say, three enabled entries still counts as one.
            val attachedScriptPackages = attachedScripts.mapDistinct(XdPluginEntry::plugin)
            val autoAttach = XdPlugin.query(XdPlugin::autoAttach eq true).size()
            // Language counts cover only JS, MPS and VISUAL packages.
            mapOf(
                "ytsa-AutoAttachedScriptPackages" to autoAttach,
                "ytsa-JSAttachedScriptPackages" to attachedScriptPackages.query(XdPlugin::language eq XdPackageLanguage.JS).size(),
                "ytsa-MPSAttachedScriptPackages" to attachedScriptPackages.query(XdPlugin::language eq XdPackageLanguage.MPS).size(),
                "ytsa-VisualAttachedScriptPackages" to attachedScriptPackages.query(XdPlugin::language eq XdPackageLanguage.VISUAL).size(),

                // bundled packages are recognised by their name prefix
                "ytsa-JSSuppliedAttachedScriptPackages" to attachedScriptPackages.query(XdPlugin::model eq null and XdPlugin::name.startsWith("@jetbrains")).size(),
                "ytsa-MPSSuppliedAttachedScriptPackages" to attachedScriptPackages.query(XdPlugin::model ne null and XdPlugin::name.startsWith("jetbrains-youtrack-")).size()
            )
        }
}
