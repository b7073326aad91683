/*
 * Finds the workflow rules that depend on a custom field and reports each of their active
 * configurations as a usage of that field. getUsages and handleDelete both call
 * getPluginConfigurations. It looks up the loaded rules from the service locator, keeps the rules
 * whose field requirements resolve to the given prototype, and expands them into their active
 * configurations.
 */
package jetbrains.charisma.workflow.gaprest

import java.util.Locale

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.plugin.ProjectFieldDeleteHandler
import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.customfields.rest.CustomFieldUsage
import jetbrains.charisma.customfields.rest.CustomFieldUsagesAnalyzer
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.checker.findCustomFieldPrototype
import jetbrains.youtrack.scripts.model.LoadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.scripts.persistent.getActiveConfigurations
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.workflow.model.Rule

import org.springframework.stereotype.Service

@Service
class CustomFieldWorkflowUsagesAnalyzer : CustomFieldUsagesAnalyzer, ProjectFieldDeleteHandler {
    /**
     * The bean name is the simple class name with its first letter lowercased, so
     * LoadedPluggableObjectsLocal becomes loadedPluggableObjectsLocal; the lookup runs again on
     * every read.
     */
    private val loadedRules: LoadedPluggableObjectsLocal
        get() = ServiceLocator.getBean(LoadedPluggableObjectsLocal::class.java.simpleName.let { it.take(1).lowercase(Locale.ROOT) + it.drop(1) }) as LoadedPluggableObjectsLocal

    /**
     * Gives one usage per active configuration, so the result is empty when no loaded rule
     * requires the field.
     */
    override fun getUsages(field: XdCustomFieldPrototype): Collection<CustomFieldUsage> = getPluginConfigurations(field).map {
        WorkflowCustomFieldUsage(XodusDatabase.wrap(CustomField::class.java, field.entity), it)
    }

    private fun getPluginConfigurations(prototype: XdCustomFieldPrototype): List<XdPluginEntryConfiguration> {
        val (name, localizedName) = prototype.name to prototype.localizedName
        // Inside this initializer the name still means the property, because the local of the same
        // name is not in scope yet. A rule matches only when a field requirement uses the field's
        // name or localized name and also resolves to this exact prototype, so a field of another
        // prototype with the same name is skipped.
        val loadedRules = loadedRules.scriptingObjects.filter {
                    val scripting = it.value.pluggableObject
                    scripting is Rule && scripting.requirements.any { req ->
                        req.fields.any { fieldReq ->
                            ((fieldReq.name == name || fieldReq.name == localizedName)) && fieldReq.findCustomFieldPrototype() == prototype
                        }
                    }
                }
        // flatMap does no deduplication, so a configuration reached through two rule keys appears
        // twice.
        return loadedRules.flatMap { it.key.getActiveConfigurations() }
    }

    override fun assertCanDelete(field: XdProjectCustomField) {}
    override fun handleDelete(field: XdProjectCustomField) {
        // Keeps only configurations that are project configurations for the field's own project;
        // other kinds drop out because the cast yields null for them.
        val configs = getPluginConfigurations(field.prototype).filter {
            (it.pluginConfiguration as? XdProjectPluginConfiguration)?.project == field.project
        }
    }
}
