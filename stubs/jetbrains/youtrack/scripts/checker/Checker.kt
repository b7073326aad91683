// Stand-in for the host product's applicability checks of loaded scripting objects.
package jetbrains.youtrack.scripts.checker

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.getActiveConfigurations
import jetbrains.youtrack.scripts.persistent.getConfigurations
import jetbrains.youtrack.scripts.persistent.getAttachedProjects
import kotlinx.dnq.query.toList

/** The object's requirements are met in the project */
fun PluggableObject.isValid(project: XdProject): Boolean = loadedPluggableObjectsLocal.isApplicable(project, xdPluginEntry)

/** The object's entry is attached to the project and enabled there */
fun PluggableObject.isEnabled(project: XdProject): Boolean =
    xdPluginEntry.getActiveConfigurations().any { it.pluginConfiguration.project == project }

/** Some entry of the app attached to the project does not apply to it */
fun hasBrokenScriptingObjects(plugin: jetbrains.youtrack.core.app.XdPlugin, project: XdProject): Boolean =
    plugin.entries.toList().any { entry ->
        loadedPluggableObjectsLocal.getPluggableObject(entry) != null && entry.getAttachedProjects().contains(project) &&
            !loadedPluggableObjectsLocal.isApplicable(project, entry)
    }

/** The custom field a field requirement names */
fun jetbrains.youtrack.scripts.requirement.FieldRequirement.findCustomFieldPrototype() =
    name?.let { jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype.findPrototype(it) }
