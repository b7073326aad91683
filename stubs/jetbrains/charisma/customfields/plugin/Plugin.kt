// Stand-in for the host product's custom field helpers of the plug-in layer.
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.core.persistent.issue.XdIssue

/** The issue's value of the field changed in the current transaction */
infix fun XdIssue.hasChanges(prototype: XdCustomFieldPrototype): Boolean = (entity as TransientEntity).hasChanges(prototype.name)
