// Stand-in for the host product's REST framework: entities read from a request's JSON, and resources.
package jetbrains.gap.resource

import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.databind.ObjectMapper
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaType

/** An entity of the REST API: the properties a request's JSON gives, read through the delegates of its class */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE)
abstract class Entity {
    private class Json(val value: Any?)

    private val values = LinkedHashMap<String, Any?>()

    @JsonAnySetter
    fun setJsonProperty(name: String, value: Any?) {
        values[name] = Json(value)
    }

    /** Whether the request gave the property */
    fun provides(property: KProperty<*>) = property.name in values

    internal fun read(property: KProperty<*>): Any? = values[property.name].let { value ->
        if (value is Json) mapper.convertValue<Any?>(value.value, mapper.constructType(property.returnType.javaType)).also { values[property.name] = it }
        else value
    }

    internal fun write(property: KProperty<*>, value: Any?) {
        values[property.name] = value
    }

    companion object {
        private val mapper = ObjectMapper()
    }
}

/** A REST resource of entities of the type */
interface Resource<T : Entity>
