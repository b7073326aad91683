// Stand-in for the host product's JSON of REST entities: an entity is written with its `$type`, its id and its
// public properties (entities nested deeper than one level as references), and read into a transport copy.
package jetbrains.youtrack.host

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.DeserializationConfig
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.module.SimpleDeserializers
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.idOf
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import org.springframework.cglib.proxy.Enhancer
import org.springframework.cglib.proxy.MethodInterceptor
import org.springframework.stereotype.Component
import java.lang.reflect.Modifier
import javax.ws.rs.BadRequestException
import javax.ws.rs.ext.ContextResolver
import javax.ws.rs.ext.Provider
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

object Json {
    private val hidden = setOf("xdEntity", "entity", "transport", "id")

    private class EntitySerializer : StdSerializer<Entity>(Entity::class.java) {
        override fun serialize(value: Entity, gen: JsonGenerator, provider: SerializerProvider) =
            provider.defaultSerializeValue(describe(value, 0), gen)
    }

    /** Reads entities a resource method takes as transport copies */
    private class EntityDeserializers : SimpleDeserializers() {
        override fun findBeanDeserializer(type: JavaType, config: DeserializationConfig?, description: BeanDescription?): JsonDeserializer<*>? =
            if (Entity::class.java.isAssignableFrom(type.rawClass)) object : StdDeserializer<Entity>(type.rawClass) {
                @Suppress("UNCHECKED_CAST")
                override fun deserialize(parser: JsonParser, context: DeserializationContext): Entity =
                    transport(parser.codec.readTree(parser), type.rawClass.kotlin as KClass<out Entity>)
            } else null
    }

    val mapper: ObjectMapper = ObjectMapper().registerModule(SimpleModule().addSerializer(Entity::class.java, EntitySerializer()).apply {
        setDeserializers(EntityDeserializers())
    })

    /** The entity as a map: nested entities in full down to the given depth, then as references */
    fun describe(entity: Entity, depth: Int): Map<String, Any?> {
        val result = linkedMapOf<String, Any?>("\$type" to entity::class.simpleName, "id" to runCatching { idOf(entity) }.getOrNull())
        entity::class.memberProperties.filter { it.visibility == KVisibility.PUBLIC && it.name !in hidden && it.javaGetter?.isAnnotationPresent(JsonIgnore::class.java) != true }
            .sortedBy { it.name }.forEach { property ->
            @Suppress("UNCHECKED_CAST")
            val value = runCatching { (property as KProperty1<Entity, Any?>).get(entity) }.getOrElse { return@forEach }
            if (depth < 2 || property.name == "name") {
                val converted = convert(value, depth)
                if (converted !== Skip) result[property.name] = converted
            }
        }
        // an entity not backed by a store entity may be written with getX() functions, as a Java bean
        if (entity is DelegateProvider<*> && depth < 2) entity.javaClass.methods
            .filter { it.name.length > 3 && it.name.startsWith("get") && it.parameterCount == 0 && '$' !in it.name &&
                it.declaringClass !in setOf(DelegateProvider::class.java, Entity::class.java, Any::class.java) && !it.isAnnotationPresent(JsonIgnore::class.java) }
            .sortedBy { it.name }.forEach { getter ->
                val name = getter.name.drop(3).replaceFirstChar { it.lowercase() }
                if (name in result || name in hidden) return@forEach
                val converted = convert(runCatching { getter.invoke(entity) }.getOrElse { return@forEach }, depth)
                if (converted !== Skip) result[name] = converted
            }
        return result
    }

    private object Skip

    private fun convert(value: Any?, depth: Int): Any? = when (value) {
        null, is String, is Number, is Boolean -> value
        is Enum<*> -> value.toString()
        is Entity -> if (depth < 1) describe(value, depth + 1) else describe(value, 2)
        is Iterable<*> -> value.map { convert(it, depth) }.filter { it !== Skip }
        is Sequence<*> -> convert(value.toList(), depth)
        else -> Skip
    }

    /** The JSON object of a request body */
    @Suppress("UNCHECKED_CAST")
    fun map(json: String): Map<String, Any?> =
        runCatching { mapper.readValue(json, Map::class.java) as Map<String, Any?> }.getOrElse { throw BadRequestException("Malformed JSON: ${it.message}") }

    /** A transport copy of the class holding the values the JSON provides */
    fun <T : Entity> transport(json: String, type: KClass<out T>): T =
        transport(runCatching { mapper.readTree(json) }.getOrElse { throw BadRequestException("Malformed JSON: ${it.message}") }, type)

    private fun <T : Entity> transport(node: JsonNode, type: KClass<out T>): T {
        if (!node.isObject) throw BadRequestException("An object of ${type.simpleName} expected")
        val properties = type.memberProperties.associateBy { it.name }
        val values = LinkedHashMap<String, Any?>()
        node.fields().forEach { (name, value) -> values[name] = read(value, properties[name]?.returnType?.let { it.classifier as? KClass<*> }, properties[name]) }
        return copyOf(type, values)
    }

    /**
     * A transport copy: delegated properties answer from the values; a property computed by an open getter
     * answers from them through a subclass made at run time, when the request provides it (store-backed entities
     * answer their id and name from the values themselves)
     */
    private fun <T : Entity> copyOf(type: KClass<out T>, values: MutableMap<String, Any?>): T {
        val getters = type.memberProperties.filter { it.name in values && it.javaField == null && it.javaGetter?.let { g -> !Modifier.isFinal(g.modifiers) } == true }
            .filter { !type.isSubclassOf(DatabaseEntity::class) || it.name !in setOf("id", "name") }
            .associate { it.javaGetter!!.name to it.name }
        if (getters.isEmpty() || type.isFinal) return type.createInstance().also { it.transport = values }
        val enhancer = Enhancer()
        enhancer.setSuperclass(type.java)
        enhancer.setCallback(MethodInterceptor { target, method, args, proxy ->
            val name = getters[method.name]
            if (name != null && args.isEmpty()) values[name] else proxy.invokeSuper(target, args)
        })
        @Suppress("UNCHECKED_CAST")
        return (enhancer.create() as T).also { it.transport = values }
    }

    @Suppress("UNCHECKED_CAST")
    private fun read(node: JsonNode, type: KClass<*>?, property: KProperty1<*, *>?): Any? = when {
        node.isNull -> null
        type != null && type.isSubclassOf(Entity::class) && !type.isAbstract && node.isObject -> transport(node, type as KClass<Entity>)
        node.isArray -> {
            val element = property?.returnType?.arguments?.firstOrNull()?.type?.classifier as? KClass<*>
            node.map { read(it, element, null) }
        }
        node.isTextual -> node.asText()
        node.isBoolean -> node.asBoolean()
        node.isIntegralNumber -> if (type == Long::class || !node.canConvertToInt()) node.asLong() else node.asInt()
        node.isNumber -> node.asDouble()
        else -> mapper.treeToValue(node, Map::class.java)
    }
}

@Provider
@Component
class JsonProvider : ContextResolver<ObjectMapper> {
    override fun getContext(type: Class<*>?): ObjectMapper = Json.mapper
}
