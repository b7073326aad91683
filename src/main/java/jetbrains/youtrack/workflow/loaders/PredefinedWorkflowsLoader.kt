package jetbrains.youtrack.workflow.loaders

import jetbrains.youtrack.scripts.loader.PackageDistribution
import jetbrains.youtrack.scripts.loader.PredefinedScriptPackagesLoader
import jetbrains.youtrack.scripts.loader.ScriptSource
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList

import mu.KLogging

/**
 * Loads predefined workflow distributions into the database as [XdScriptPackage]s.
 */
class PredefinedWorkflowsLoader(rootFolderPath: String) : PredefinedScriptPackagesLoader(rootFolderPath, "workflow") {

    private lateinit var availablePackages: Set<String>

    companion object : KLogging()

    override fun load() {
        availablePackages = super.getPackages().map { it.info.name }.toSet()
        super.load()
        availablePackages.forEach {
            if (XdPredefinedWorkflowDescriptor.findByName(it) == null) {
                XdPredefinedWorkflowDescriptor.new(it)
            }
        }
    }

    override fun getPackages(): Iterable<PackageDistribution> = super.getPackages().filter {
        val workflowName = it.info.name
        val newWorkflow = XdScriptPackage.find(workflowName)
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

    override fun packageProcessed(pkg: XdScriptPackage) {
        if (pkg.isNew) {
            pkg.allowAutoUpdate = true
        }
        calculateHashes(pkg)
    }

    private fun calculateHashes(pkg: XdScriptPackage) {
        val rulesList = pkg.rules.toList()
        rulesList.forEach { rule ->
            val script = rule.script
            if (script == null) {
                logger.error { "Script is null for rule ${rule.name} in workflow ${rule.entity.getLink("workflow")}" }
                return@forEach
            }
            XdScript.calculateScriptHash(script).let {
                if (it != rule.originalHash) {
                    rule.originalHash = it
                }
            }
        }
        if (pkg.originalScriptsCount != rulesList.size) {
            pkg.originalScriptsCount = rulesList.size
        }
    }

    fun restore(pkg: XdScriptPackage) {
        pkg.updated = 0
        pkg.updatedBy = null
        val processedScripts = getRelatedScriptSources(pkg).map { scriptSource ->
            val existing = findExistingScriptByHash(pkg, scriptSource)
            processScript(scriptSource, pkg, existing)
            scriptSource.name
        }
        // rules without a matching predefined script source are removed
        pkg.rules.toList().filter { it.name !in processedScripts }.forEach { it.delete() }
        pkg.allowAutoUpdate = true
        calculateHashes(pkg)
    }

    private fun findExistingScriptByHash(
        pkg: XdScriptPackage,
        scriptSource: ScriptSource
    ): XdScript? {
        val body = scriptSource.body.reader().use { it.readText() }
        val hash = XdScript.calculateScriptHash(body)
        return pkg.rules.filter { it.originalHash eq hash }.firstOrNull()
    }

    fun restore(packageEntity: XdScriptPackage, name: String) {
        if (availablePackages.contains(name)) {
            restore(packageEntity)
        }
    }

    fun restoreAll() {
        availablePackages.forEach { packageName ->
            val xsp = XdScriptPackage.find(packageName)
                ?: XdScriptPackage.new { name = packageName }
            restore(xsp)
        }
    }

    fun hasWorkflowsToRestore(): Boolean {
        return availablePackages.any { packageName ->
            XdScriptPackage.find(packageName)?.run { allowAutoUpdate } != true
        }
    }

    fun isLegibleForAutoUpdate(packageEntity: XdScriptPackage): Boolean = packageEntity.name?.let {
        it.startsWith("@jetbrains/youtrack-workflow-") && availablePackages.contains(it)
    }!!

    private fun getRelatedScriptSources(pkg: XdScriptPackage): Iterable<ScriptSource> {
        return super.getPackages().firstOrNull {
            it.info.name == pkg.name
        }?.scriptSources ?: emptyList()
    }
}
