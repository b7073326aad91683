// Stand-in for the host product's REST API documentation model: a container describes entities and their fields.
package jetbrains.youtrack.gaprest.doc.model

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** The docs of the entities its description names */
open class GapDocContainer(describe: (GapDocBuilder) -> Unit) {
    val entities: List<GapEntityDoc> = GapDocBuilder().also(describe).entities
}

class GapDocBuilder {
    val entities = mutableListOf<GapEntityDoc>()

    fun entity(type: KClass<*>, describe: GapEntityDoc.() -> Unit) {
        entities += GapEntityDoc(type).apply(describe)
    }
}

/** Where a text of the docs is written */
class GapDocStringBuilder

class GapEntityDoc(val type: KClass<*>) {
    var description: String? = null
    val fields = mutableListOf<GapFieldDoc>()

    fun description(text: (GapDocStringBuilder) -> Any) {
        description = text(GapDocStringBuilder()).toString()
    }

    fun field(property: KProperty1<*, *>, describe: GapFieldDoc.() -> Unit) {
        fields += GapFieldDoc(property).apply(describe)
    }
}

class GapFieldDoc(val property: KProperty1<*, *>) {
    var description: String? = null
    var readOnly = false
    var types: List<KClass<*>> = listOfNotNull(property.returnType.classifier as? KClass<*>)

    fun description(text: (GapDocStringBuilder) -> Any) {
        description = text(GapDocStringBuilder()).toString()
    }

    fun readOnly(value: () -> Boolean) {
        readOnly = value()
    }

    fun types(value: () -> List<KClass<*>>) {
        types = value()
    }

    fun type(value: () -> KClass<*>) {
        types = listOf(value())
    }
}
