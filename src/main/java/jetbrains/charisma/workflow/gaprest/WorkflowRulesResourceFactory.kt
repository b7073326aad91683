/*
 * Serves the rules collection of a Workflow, resolving a single rule by the name of its plugin
 * entry before falling back to the inherited lookup. Deleting or updating any rule is allowed only
 * when the parent workflow passes its own update access check.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlin.reflect.KMutableProperty1

object WorkflowRulesResourceFactory : ChildEntitySequenceResourceFactory<Workflow, WorkflowRule>(WorkflowRule::class.java) {
    override fun getSubResourceForEntity(parent: Workflow, property: KMutableProperty1<Workflow, Collection<WorkflowRule>>,
                                         meta: MetaData<Workflow, Collection<WorkflowRule>>): Any {
        return object : XodusChildEntitySequenceResource<Workflow, WorkflowRule>(parent, property, meta) {
            /**
             * The id is first matched against entry names. When no entry has that name, or
             * wrapping it gives no element resource, the inherited lookup by id is used instead.
             */
            override fun getElementById(id: String): Any {
                val plugin = parent.xdEntity
                val xdPluginEntry = plugin.entries.firstOrNull(XdPluginEntry::name eq id)
                if (xdPluginEntry != null) {
                    return getElementResource(XodusDatabase.wrap(WorkflowRule::class.java, xdPluginEntry.entity))
                            ?: super.getElementById(id)
                }
                return super.getElementById(id)
            }

            /**
             * Deletion ignores which rule is targeted, and permission depends only on the parent
             * workflow.
             */
            override fun assertDeleteAccess(entity: WorkflowRule?) {
                parent.assertUpdateAccess()
            }

            override fun assertUpdateAccess() {
                parent.assertUpdateAccess()
            }
        }
    }
}
