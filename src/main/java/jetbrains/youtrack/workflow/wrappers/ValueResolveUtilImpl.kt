/*
 * Builds the resolver objects that workflow scripts use to read and write entity properties. The
 * resolver kind is chosen either from a schema type or from an entity type and property name.
 * getPropertyValueResolver is the main dispatcher and tries these in order: a registered specific
 * factory, then issue custom fields of the given project, then issue link names, then link type
 * names, then predefined simple properties and associations from the model metadata. It returns
 * null when none of them match. Two lookup maps are filled by setter injection and must be set
 * before any resolve call: enum reference resolvers keyed by type name, and specific factories
 * keyed by type and property.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistence.customfields.meta.YClazz
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.charisma.persistence.customfields.meta.YTypeReference
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.model.OperationMode
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.EnumReferenceResolver
import jetbrains.youtrack.scripts.wrappers.IssueLinkValueResolver
import jetbrains.youtrack.scripts.wrappers.LinkTypeValueResolver
import jetbrains.youtrack.scripts.wrappers.PredefinedSimpleFieldValueResolver
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import jetbrains.youtrack.scripts.wrappers.SimpleValueResolver
import jetbrains.youtrack.scripts.wrappers.ValueResolverImpl
import jetbrains.youtrack.scripts.wrappers.property.impl.CustomReferenceFieldValueResolver
import jetbrains.youtrack.scripts.wrappers.property.impl.CustomSimpleFieldValueResolver
import jetbrains.youtrack.scripts.ydata.CustomFieldsAccessControl

import kotlinx.dnq.toXd
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Spring fills the lateinit fields and both maps, so a call made before injection finishes throws
 * UninitializedPropertyAccessException.
 */
@Component("valueResolveUtil")
@LocalScoped
class ValueResolveUtilImpl : XdValueResolveUtil {
    /**
     * Source of entity and property metadata; an entity type unknown here makes
     * getPropertyValueResolver log an error and return null.
     */
    @Autowired
    lateinit var modelMetaData: ModelMetaData

    /**
     * Supplies the YClazz that maps a script-visible property name to its database field name for
     * predefined properties.
     */
    @Autowired
    lateinit var customFieldAccessControl: CustomFieldsAccessControl

    /**
     * Its current control domain is passed along whenever that YClazz is fetched.
     */
    @Autowired
    lateinit var operationMode: OperationMode

    /**
     * Keyed by each resolver's typeName; a type with no registered resolver yields null, which
     * callers hand on unchanged.
     */
    private lateinit var enumReferenceResolvers: Map<String, EnumReferenceResolver<*>>
    /**
     * Keyed by type name and property name joined by getSpecificPropertyValueResolverKey, so both
     * setter and lookup must use that same function.
     */
    private lateinit var specificPropertyValueResolverFactories: Map<String, SpecificPropertyValueResolverFactory>

    /**
     * A class type becomes an entity resolver whose multiplicity follows the reference
     * cardinality. A primitive becomes a simple resolver with the mapped primitive type name. Any
     * other type throws IllegalArgumentException with a localized message.
     */
    override fun getTypedValueResolver(iterableWrapperFactory: IterableWrapperFactory?, typeReference: YTypeReference): TypedValueResolver {
        val type = typeReference.type

        return when (type) {
            is YClazz -> {
                val typeName = type.name
                getEntityValueResolver(iterableWrapperFactory, typeName, typeReference.cardinality.isMultiple)
            }
            is YPrimitiveType -> SimpleValueResolver(iterableWrapperFactory, YPrimitiveType.getPrimitiveTypeName(type.name))
            else -> throw IllegalArgumentException(localizer.localizedMsg("ValueResolveUtil.Can_t_find_java_class_for_type_{0}", type.name))
        }
    }

    /**
     * Same as the project variant with a null project.
     */
    override fun getEntityValueResolver(iterableWrapperFactory: IterableWrapperFactory?, typeName: String, isMultiple: Boolean): EntityValueResolver {
        return getProjectEntityValueResolver(iterableWrapperFactory, null, typeName, isMultiple)
    }

    override fun getProjectEntityValueResolver(iterableWrapperFactory: IterableWrapperFactory?, project: Entity?, typeName: String, isMultiple: Boolean): EntityValueResolver {
        // The enum resolver argument is null when none is registered for typeName.
        return EntityValueResolver(iterableWrapperFactory, project, typeName, isMultiple, enumReferenceResolvers[typeName])
    }

    override fun getValueResolver(iterableWrapperFactory: IterableWrapperFactory?): ValueResolver {
        return ValueResolverImpl(iterableWrapperFactory)
    }

    override fun getPropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory?, project: Entity?, entityType: String, propertyName: String): PropertyValueResolver? {
        val entityMetaData: EntityMetaData? = modelMetaData.getEntityMetaData(entityType)
        // Unknown entity types end resolution here, before any factory or custom field lookup.
        if (entityMetaData == null) {
            logger.error(ValueResolveUtilImplGetPropertyValueResolverClosure(entityType))
            return null
        }
        val keyForFactoryLookup = // there is a special resolver for this entity-property pair
        getSpecificPropertyValueResolverKey(entityType, propertyName)
        val specificPropertyValueResolverFactory = specificPropertyValueResolverFactories[keyForFactoryLookup]
        // A registered factory takes precedence over every later rule, including a custom field or
        // link with the same name.
        if (specificPropertyValueResolverFactory != null) {
            return specificPropertyValueResolverFactory.create(iterableWrapperFactory, project, entityMetaData, propertyName)
        }

        // With a null project the custom field branch is skipped, but the link lookups below still
        // run with a null project.
        val xdProject = project?.toXd<XdProject>()

        if (entityType == XdIssue.entityType) {
            if (xdProject != null) {
                val projectCustomField = findProjectCustomField(xdProject, propertyName)
                if (projectCustomField != null) {
                    val prototype = projectCustomField.prototype
                    if (prototype != null) {
                        // Simple-typed fields are read as plain values. Other types are expected
                        // to be stored as an issue association named by the prototype id.
                        if (prototype.type is SimpleCustomFieldType) {
                            return CustomSimpleFieldValueResolver(iterableWrapperFactory, prototype)
                        }
                        val associationEndMetaData = entityMetaData.getAssociationEndMetaData(prototype.id)
                        // If the issue metadata has no association with that id, control falls
                        // through to the link and predefined checks below.
                        if (associationEndMetaData != null) {
                            return CustomReferenceFieldValueResolver(iterableWrapperFactory, associationEndMetaData, xdProject, projectCustomField, prototype, getEnumReferenceResolver(associationEndMetaData))
                        }
                    }
                }
            }
            // Reached when no matching custom field resolved. A custom field therefore shadows a
            // link prototype of the same name in the same project.
            val resolver = findLinkProperty(iterableWrapperFactory, xdProject, propertyName)
            if (resolver != null) {
                return resolver
            }
        }

        if (entityType == XdIssueLinkPrototype.entityType) {
            val resolver = findLinkTypeResolver(iterableWrapperFactory, xdProject, propertyName)
            if (resolver != null) {
                return resolver
            }
        }

        // predefined fields and entities
        val yClazz = customFieldAccessControl.getYClazz(entityType, operationMode.currentControlDomain)
        // When there is no YClazz or no matching field, the script name is used as the database
        // name unchanged.
        val javaFieldName = yClazz?.findField(propertyName)?.dbName ?: propertyName
        val propertyMetaData = entityMetaData.getPropertyMetaData(javaFieldName)
        // Only SimplePropertyMetaDataImpl counts as a simple property; any other metadata kind
        // falls through to the association check.
        if (propertyMetaData is SimplePropertyMetaDataImpl) {
            return PredefinedSimpleFieldValueResolver(iterableWrapperFactory, propertyMetaData, javaFieldName, propertyName)
        }
        val associationEndMetaData = entityMetaData.getAssociationEndMetaData(javaFieldName)
        if (associationEndMetaData != null) {
            // Unlike custom reference fields, no project is passed to this resolver.
            return ReferencePropertyValueResolver(iterableWrapperFactory, null, associationEndMetaData, getEnumReferenceResolver(associationEndMetaData))
        }
        return null
    }

    override fun getEnumReferenceResolver(associationEndMetaData: AssociationEndMetaData): EnumReferenceResolver<*>? {
        // Keyed by the entity type at the far end of the association, not by the owning entity.
        return enumReferenceResolvers[associationEndMetaData.oppositeEntityMetaData.type]
    }

    /**
     * Runs two queries and stops at the first hit. The first query matches propertyName against
     * either of two name properties and yields a resolver with the flag true. The second
     * additionally requires a boolean property to be true and yields the flag false. When several
     * prototypes match, only the first returned is used.
     */
    fun findLinkProperty(iterableWrapperFactory: IterableWrapperFactory?, project: XdProject?, propertyName: String): PropertyValueResolver? {
        // Link name resolver
        val prototype = XdIssueLinkPrototype.query(
                ValueResolveUtilImplFindLinkPropertyClosure.eq(propertyName)
                        .or(ValueResolveUtilImplFindLinkPropertyClosure2.eq(propertyName))
        ).firstOrNull()
        if (prototype != null) {
            return IssueLinkValueResolver(iterableWrapperFactory, project?.entity, propertyName, prototype.entity, true, enumReferenceResolvers[XdIssue.entityType])
        }

        // Link name resolver for prototypes with the flag property set
        val inwardPrototype = XdIssueLinkPrototype.query(
                ValueResolveUtilImplFindLinkPropertyClosure4.eq(true)
                        .and(
                                ValueResolveUtilImplFindLinkPropertyClosure5.eq(propertyName)
                                        .or(ValueResolveUtilImplFindLinkPropertyClosure6.eq(propertyName))
                        )
        ).firstOrNull()
        // Reached only when the first query found nothing, so a name matched by both queries
        // always gets the true-flag resolver.
        if (inwardPrototype != null) {
            return IssueLinkValueResolver(iterableWrapperFactory, project?.entity, propertyName, inwardPrototype.entity, false, enumReferenceResolvers[XdIssue.entityType])
        }
        return null
    }

    /**
     * Matches linkName against either of two name properties and wraps the first matching
     * prototype; the issue enum resolver is passed for the linked issues.
     */
    override fun findLinkTypeResolver(iterableWrapperFactory: IterableWrapperFactory?, project: XdProject?, linkName: String): PropertyValueResolver? {
        val issueLinkPrototype = XdIssueLinkPrototype.query(
                ValueResolveUtilImplFindLinkTypeResolverClosure.eq(linkName)
                        .or(ValueResolveUtilImplFindLinkTypeResolverClosure2.eq(linkName))
        ).firstOrNull()
        if (issueLinkPrototype != null) {
            return LinkTypeValueResolver(iterableWrapperFactory, project?.entity, issueLinkPrototype.entity, enumReferenceResolvers[XdIssue.entityType])
        }
        return null
    }

    @Autowired
    fun setEnumReferenceResolvers(enumReferenceResolvers: List<EnumReferenceResolver<*>>) {
        // associateBy keeps the last resolver when two share a typeName.
        this.enumReferenceResolvers = enumReferenceResolvers.associateBy({ it.typeName }, { it })
    }

    @Autowired
    fun setSpecificPropertyValueResolver(resolvers: List<SpecificPropertyValueResolverFactory>) {
        // As with the enum map, the last factory wins for a repeated type and property pair.
        specificPropertyValueResolverFactories = resolvers.associateBy({ getSpecificPropertyValueResolverKey(it.typeName, it.propertyName) }, {it})
    }

    /**
     * Delegates to the entity overload and wraps the result; a missing field stays null.
     */
    fun findProjectCustomField(project: XdProject, fieldName: String): XdProjectCustomField? =
            findProjectCustomField(project.entity, fieldName)?.toXd()

    /**
     * Resolution order: the request data holder if it already knows the pair. Otherwise the
     * prototype is found by name, then by id when the name lookup gives no project field. The
     * holder is null outside a request, and then every call queries.
     */
    override fun findProjectCustomField(project: Entity, fieldName: String): Entity? {
        var result: Entity? = null
        val dto = IssueRequestDataHolder.get()
        if (dto != null && dto.hasProjectCustomField(project, fieldName)) {
            result = dto.getProjectCustomField(project, fieldName)
        } else {
            val prototype = XdCustomFieldPrototype.findPrototype(fieldName)
            result = prototype?.getProjectCustomField(project)
            if (result == null) {
                // Reached when there is no prototype with that name or the prototype is not
                // attached to this project; fieldName is then tried as an id.
                val prototypeById = XdCustomFieldPrototype.findPrototypeById(fieldName)
                result = prototypeById?.getProjectCustomField(project)
            }
            // Stores the result, null included, so later lookups in the same request take the
            // first branch whenever hasProjectCustomField reports the pair present.
            dto?.setProjectCustomField(project, fieldName, result)
        }
        return result
    }

    companion object : KLogging() {
        /**
         * For example, typeName "Issue" and propertyName "State" give the key "Issue\nState".
         */
        private fun getSpecificPropertyValueResolverKey(typeName: String, propertyName: String) = "$typeName\n$propertyName"
    }
}
