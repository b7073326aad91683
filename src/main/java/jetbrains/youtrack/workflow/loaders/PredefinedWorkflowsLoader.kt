/*
 * Loads predefined workflow packages from a root folder into plugins, skipping packages the user
 * removed or that cannot be auto-updated. load() must run first, because it fills the lateinit set
 * of available package names that the filter, restore and legibility checks all read. After a
 * package is processed, each rule's script hash and the rule count are stored. restore rebuilds a
 * plugin from its predefined sources, reusing rules whose script hash matches and deleting rules
 * with no matching source.
 */
package jetbrains.youtrack.workflow.loaders

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.scripts.loader.PackageDistribution
import jetbrains.youtrack.scripts.loader.PredefinedScriptPackagesLoader
import jetbrains.youtrack.scripts.loader.ScriptSource
import jetbrains.youtrack.scripts.loader.info
import jetbrains.youtrack.scripts.loader.scriptSources

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList

import mu.KLogging

/**
 * Loads predefined workflow distributions into the database as [XdPlugin]s.
 */
class PredefinedWorkflowsLoader(rootFolderPath: String) : PredefinedScriptPackagesLoader(rootFolderPath, "workflow") {

    private lateinit var availablePackages: Set<String>

    companion object : KLogging()

    override fun load() {
        // Calls the unfiltered super.getPackages(), because the overridden filter reads this set
        // through isLegibleForAutoUpdate before it is initialized.
        availablePackages = super.getPackages().map { it.info.name }.toSet()
        super.load()
        // Descriptors are created only after super.load(), so the filter in this run sees
        // descriptors from earlier runs only. A package loaded now gets a descriptor, and if its
        // plugin is later deleted, later loads skip it as removed by the user.
        availablePackages.forEach {
            if (XdPredefinedWorkflowDescriptor.findByName(it) == null) {
                XdPredefinedWorkflowDescriptor.new(it)
            }
        }
    }

    /**
     * An existing plugin is reloaded only if auto-update is allowed and it is legible. A missing
     * plugin with a descriptor is skipped. A package with neither is loaded.
     */
    override fun getPackages(): Iterable<PackageDistribution> = super.getPackages().filter {
        val workflowName = it.info.name
        val newWorkflow = XdPlugin.find(workflowName)
        when {
            newWorkflow != null -> {
                when {
                    !newWorkflow.allowAutoUpdate -> {
                        logger.info { "${newWorkflow.language.name} script package $workflowName does not allow auto updates" }
                        false
                    }
                    !isLegibleForAutoUpdate(newWorkflow) -> {
                        logger.info { "${newWorkflow.language.name} script package $workflowName is not legible for loading" }
                        false
                    }
                    else -> true
                }
            }
            XdPredefinedWorkflowDescriptor.findByName(workflowName) != null -> {
                logger.info { "Skip package $workflowName as it was removed by user" }
                false
            }
            else -> true
        }
    }

    override fun packageProcessed(pkg: XdPlugin) {
        // Only new plugins get auto-update switched on; existing plugins keep their current flag.
        if (pkg.isNew) {
            pkg.allowAutoUpdate = true
        }
        calculateHashes(pkg)
    }

    private fun calculateHashes(pkg: XdPlugin) {
        val rulesList = pkg.entries.toList()
        rulesList.forEach { rule ->
            val script = rule.script
            if (script == null) {
                logger.error { "Script is null for rule ${rule.name} in workflow ${rule.entity.getLink("workflow")}" }
                return@forEach
            }
            XdPluginEntry.calculateScriptHash(script).let {
                // The hash is written only when it differs, so unchanged rules are not modified.
                if (it != rule.originalHash) {
                    rule.originalHash = it
                }
            }
        }
        if (pkg.originalScriptsCount != rulesList.size) {
            pkg.originalScriptsCount = rulesList.size
        }
    }

    fun restore(pkg: XdPlugin) {
        // Clears the user-update marker, since the content is reset to the predefined sources.
        pkg.updated = 0
        pkg.updatedBy = null
        // Each source is paired with the rule whose stored hash equals the source's hash, or with
        // null when none matches. The source names are collected for the deletion step below.
        val processedScripts = getRelatedScriptSources(pkg).map { scriptSource ->
            val existing = findExistingScriptByHash(pkg, scriptSource)
            processScript(scriptSource, pkg, existing)
            scriptSource.name
        }
        // rules without a matching predefined script source are removed
        pkg.entries.toList().filter { it.name !in processedScripts }.forEach { it.delete() }
        pkg.allowAutoUpdate = true
        calculateHashes(pkg)
    }

    private fun findExistingScriptByHash(
        pkg: XdPlugin,
        scriptSource: ScriptSource
    ): XdPluginEntry? {
        val body = scriptSource.body.reader().use { it.readText() }
        val hash = XdPluginEntry.calculateScriptHash(body)
        return pkg.entries.filter { it.originalHash eq hash }.firstOrNull()
    }

    fun restore(packageEntity: XdPlugin, name: String) {
        // Names outside the available set are ignored without any change.
        if (availablePackages.contains(name)) {
            restore(packageEntity)
        }
    }

    override fun restoreAll() {
        availablePackages.forEach { packageName ->
            val plugin = XdPlugin.find(packageName)
                ?: XdPlugin.new { name = packageName }
            restore(plugin)
        }
    }

    override fun hasScriptPackagesToRestore(): Boolean {
        // True when some available package has no plugin or has auto-update turned off.
        return availablePackages.any { packageName ->
            XdPlugin.find(packageName)?.run { allowAutoUpdate } != true
        }
    }

    fun isLegibleForAutoUpdate(packageEntity: XdPlugin): Boolean = packageEntity.name?.let {
        it.startsWith("@jetbrains/youtrack-workflow-") && availablePackages.contains(it)
    }!!

    private fun getRelatedScriptSources(pkg: XdPlugin): Iterable<ScriptSource> {
        // If no distribution has the plugin's name, the list is empty, so restore deletes every
        // rule.
        return super.getPackages().firstOrNull {
            it.info.name == pkg.name
        }?.scriptSources ?: emptyList()
    }
}
