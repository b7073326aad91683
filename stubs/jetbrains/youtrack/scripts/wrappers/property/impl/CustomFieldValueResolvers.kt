// Stand-in for the host product's resolvers of an issue's custom fields: a simple field's value is a property of the
// issue, a bundle field's value a link of the issue named like the field.
package jetbrains.youtrack.scripts.wrappers.property.impl

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.EnumReferenceResolver
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import jetbrains.youtrack.scripts.wrappers.SimpleValueResolver
import kotlinx.dnq.toXd

class CustomSimpleFieldValueResolver(iterableWrapperFactory: IterableWrapperFactory?, val prototype: XdCustomFieldPrototype) :
    SimpleValueResolver(iterableWrapperFactory, prototype.type.valueType), PropertyValueResolver {
    override fun get(entity: Entity): Any? = prototype.getValue(entity.toXd<XdIssue>())
    override fun set(entity: Entity, value: Any?) = prototype.setValue(entity.toXd<XdIssue>(), value)
    override fun isChanged(entity: TransientEntity): Boolean = entity.hasChanges(prototype.name)
    override fun getOldValue(entity: TransientEntity): Any? = entity.snapshot.getProperty(prototype.name)
}

/** A bundle field of a project: its values are resolved among the field's values */
class CustomReferenceFieldValueResolver(
    iterableWrapperFactory: IterableWrapperFactory?,
    associationEndMetaData: AssociationEndMetaData,
    project: XdProject,
    val projectCustomField: XdProjectCustomField,
    val prototype: XdCustomFieldPrototype,
    enumReferenceResolver: EnumReferenceResolver<*>?
) : ReferencePropertyValueResolver(iterableWrapperFactory, project, associationEndMetaData, enumReferenceResolver, prototype.isMultiValue) {
    override fun resolveEnumReference(enumReference: String): Any? = projectCustomField.findValue(enumReference)
}
