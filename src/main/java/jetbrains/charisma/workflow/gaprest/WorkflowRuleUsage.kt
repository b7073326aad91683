/*
 * Exposes one workflow rule's attachment to a project as a REST entity backed by an
 * XdPluginEntryConfiguration. The project is reached through the configuration's plugin
 * configuration, and both the broken flag and the problem list come from
 * loadedPluggableObjectsLocal for that project and the configuration's plugin entry. An update can
 * apply fixes for problems the client names and copy visibility settings, and every access check
 * goes through the project's canUpdate.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.scripts.gaprest.PluginEntryVisibilitySettings
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import kotlinx.dnq.util.getDBName

@SecondarySerializer
open class WorkflowRuleUsage : DatabaseEntity() {
    override val xdEntity: XdPluginEntryConfiguration by entityDelegate()

    /**
     * The cast requires the owning plugin configuration to be an XdProjectPluginConfiguration; any
     * other kind makes it throw a ClassCastException.
     */
    private val xdProject: XdProject
            get() {
                val projectPluginConfiguration = xdEntity.pluginConfiguration
                return (projectPluginConfiguration as XdProjectPluginConfiguration).project
            }

    /**
     * The id is taken from the plugin entry's entity, not from this configuration's own entity.
     */
    override val id: String
        get() = xdEntity.entry.entityId.toString()

    open val project: Project by readOnlyDelegate {
        XodusDatabase.wrap(Project::class.java, xdProject.entity)
    }.resource(SingleValueResourceFactory())

    var rule: WorkflowRule? by directed(WorkflowRule::class.java).by("entry")
    var enabled: Boolean by boolean()

    open val visibilitySettings: PluginEntryVisibilitySettings by editableDelegate {
        XodusDatabase.wrap(PluginEntryVisibilitySettings::class, this.entity,
                XdPluginEntryConfiguration::visibleToUsers.getDBName(),
                XdPluginEntryConfiguration::visibleToGroups.getDBName())
    }

    /**
     * A rule usage counts as broken whenever its entry is not applicable to this project.
     */
    open fun isBroken(): Boolean {
        return !loadedPluggableObjectsLocal.isApplicable(xdProject, xdEntity.entry)
    }

    open val problems: Iterable<RuleProblem>
        get() {
            // Problems are recomputed on every read, so their ids reflect the current validation
            // state.
            return loadedPluggableObjectsLocal.getValidationProblems(xdProject, xdEntity.entry).map { RuleProblem().defineProblem(it) }
        }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Only current problems whose ids the client sent are handled: with client ids {a, b} and
        // current problems {a, c}, only a is fixed and b is ignored.
        if (that is WorkflowRuleUsage) {
            if (that provides WorkflowRuleUsage::problems) {
                val problemsIds = that.problems.map { it.id }.toSet()
                for (problem in problems.filter { problemsIds.contains(it.id) }.map { it.problem }) {
                    // A matched problem that is null or cannot be fixed rejects the request as out
                    // of date.
                    if (problem != null && problem.canBeFixed) {
                        for (fix in problem.permittedFixes) {
                            fix.apply()
                        }
                    } else {
                        throw LocalizedBadRequestException("RuleProblem.this_problem_is_out_of_date")
                    }
                }
            }

            // Visibility settings are copied only after all requested fixes have run.
            if (that provides WorkflowRuleUsage::visibilitySettings) {
                visibilitySettings.updateFrom(that.visibilitySettings)
            }
        }
    }

    override fun isAccessible(): Boolean = project.canUpdate()
}
