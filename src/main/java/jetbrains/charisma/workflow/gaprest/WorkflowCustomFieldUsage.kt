/*
 * Ties a custom field to a workflow entry configuration, so a field's use by a workflow can be
 * shown and removed.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.customfields.rest.CustomFieldUsageWithProjectField
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.workflow.api.findFieldByName

open class WorkflowCustomFieldUsage(customField: CustomField? = null, open val usage: XdPluginEntryConfiguration? = null) :
    CustomFieldUsageWithProjectField(customField) {
  override fun getProjectField(): ProjectCustomField? {
    // Only project-level configurations resolve a field, matched by the custom field's name; a
    // null usage, another configuration type or no match yields null.
    return (usage?.pluginConfiguration as? XdProjectPluginConfiguration)?.project
        ?.findFieldByName(customField!!.name)
        ?.let { XodusDatabase.wrap(ProjectCustomField::class.java, it.entity) }
  }

  override fun remove() {
    // Removal disables the configuration instead of deleting it; with no usage it does nothing.
    usage?.enabled = false
  }
}
