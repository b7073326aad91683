// Stand-in for the host product's entity model metadata: an entity type, its plain properties and its links by name
// (an issue's bundle custom field is found by its prototype's id and is a link named like the field).
package jetbrains.exodus.query.metadata

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.scripts.meta.YPrimitiveType
import kotlinx.dnq.XdModel
import org.springframework.stereotype.Component
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.jvmErasure

/** An entity type; the links a property resolver factory takes over are known to the metadata it is given */
class EntityMetaData(val type: String, private val links: Set<String> = emptySet()) {
    /** The link of the given name; none when the type has no such link */
    fun getAssociationEndMetaData(name: String): AssociationEndMetaData? = when {
        name in links || XdModel.linkTarget(type, name) != null -> AssociationEndMetaData(name, type)
        else -> XdCustomFieldPrototype.findPrototypeById(name)?.takeIf { type == "Issue" && it.isBundleType }
            ?.let { AssociationEndMetaData(it.name, type, it.type.valueType) }
    }

    /** A property of the entity class with a plain value, as its type has it */
    fun getPropertyMetaData(name: String): PropertyMetaData? =
        XdModel[type]?.entityClass?.memberProperties?.firstOrNull { it.name == name && XdModel.linkTarget(type, name) == null }
            ?.let { YPrimitiveType.getRespectivePrimitiveTypeName(it.returnType.jvmErasure.javaObjectType) }
            ?.let { SimplePropertyMetaDataImpl(name, it) }
}

/** A link of an entity type, by its name; the other end is the type of the entities it links to */
class AssociationEndMetaData(val name: String, private val sourceType: String, private val targetType: String? = null) {
    val oppositeEntityMetaData: EntityMetaData
        get() = EntityMetaData(targetType ?: XdModel.linkTarget(sourceType, name)?.entityType ?: error("No link $name of $sourceType"))
}

open class PropertyMetaData(val name: String)

class SimplePropertyMetaDataImpl(name: String, val typeName: String) : PropertyMetaData(name)

/** The metadata of the entity types of the store */
@Component
class ModelMetaData {
    fun getEntityMetaData(type: String): EntityMetaData? = XdModel[type]?.let { EntityMetaData(type) }
}
