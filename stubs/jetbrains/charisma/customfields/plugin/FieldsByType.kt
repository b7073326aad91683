// Stand-in for the host product's lookup of a project's fields by type.
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter

fun getFieldsByType(project: XdProject, type: SimpleCustomFieldType): XdQuery<XdProjectCustomField> =
    project.fields.filter { it.prototype.typeName eq type.name }
