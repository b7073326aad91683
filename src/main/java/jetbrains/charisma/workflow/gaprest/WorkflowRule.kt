/*
 * Exposes a workflow plugin entry as a REST resource. Title and type are read from the loaded
 * pluggable object, but only when the entity is a plugin entry. Projects and project-level
 * configurations are listed only when the caller can access them. Deletion is allowed only if the
 * caller may update the rules of the parent workflow.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.parent_many_wrapper
import jetbrains.youtrack.scripts.gaprest.Script
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.scripts.persistent.getAttachedProjects
import jetbrains.youtrack.scripts.persistent.getConfigurations
import jetbrains.youtrack.scripts.persistent.getPluggableObject
import jetbrains.youtrack.workflow.model.Rule

@SecondarySerializer
open class WorkflowRule : Script() {
    var html by text()
    /**
     * Title is null for entities of any other type, and also when the pluggable object is not a
     * Rule.
     */
    val title by readOnlyDelegate {
        if (entity.type != XdPluginEntry.entityType) {
            null
        } else {
            (getPluggableObject(xdEntity) as? Rule)?.title
        }
    }

    //Used for the 'delete' permission check
    open val workflow by nullableDelegate { parent_many_wrapper(Workflow::class.java, Workflow::rules) }

    /**
     * Gives the simple class name of the pluggable object, or null if the entity is not a plugin
     * entry or no object is loaded.
     */
    open val type by readOnlyDelegate {
        if (entity.type != XdPluginEntry.entityType) {
            null
        } else {
            getPluggableObject(xdEntity)?.javaClass?.simpleName
        }
    }

    override val xdEntity: XdPluginEntry get() = super.xdEntity

    /**
     * Each attached project is wrapped as a Project resource, and projects the caller cannot
     * access are dropped.
     */
    val projects get() = xdEntity.getAttachedProjects().map { XodusDatabase.wrap(Project::class.java, it.entity) }.filter { it.canAccess() }.asIterable()

    /**
     * Only configurations whose plugin configuration is project-level count as usages;
     * inaccessible ones are filtered out.
     */
    val usages
        get() = xdEntity.getConfigurations()
                .filter { it.pluginConfiguration is XdProjectPluginConfiguration }
                .map { XodusDatabase.wrap(WorkflowRuleUsage::class.java, it.entity) }
                .filter { it.canAccess() }
                .asIterable()

    /**
     * Throws if the rule has no parent workflow.
     */
    open fun canDelete() = workflow!!.canUpdateProperty(Workflow::rules)
}
