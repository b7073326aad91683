// Stand-in for the host product's script view of an entity: its properties and links by name, its custom fields
// under `fields`, and what changed in the current transaction (`isChanged`, `oldValue`).
package jetbrains.youtrack.scripts.wrappers

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.scripts.visitors.ScriptingApi
import jetbrains.youtrack.workflow.model.Assertion
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.jvmErasure
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Source
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import org.graalvm.polyglot.proxy.ProxyArray
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.graalvm.polyglot.proxy.ProxyObject

open class PersistentEntityWrapper(val context: IterableWrapperFactory, val entity: TransientEntity) : ProxyObject {
    companion object {
        fun wrap(entity: Entity?, context: IterableWrapperFactory): PersistentEntityWrapper =
            PersistentEntityWrapper(context, (entity ?: throw IllegalArgumentException("No entity to wrap")) as TransientEntity)

        /** A collection as a script sees it: an array with `size`, `isEmpty()`, `isNotEmpty()`, `first()`, `last()`,
         *  and for a collection property also `added`, `removed` and `isChanged` */
        private val SEQUENCE = Source.create("js", """(function (items, added, removed, isChanged) {
            var a = [];
            for (var i = 0; i < items.length; i++) a.push(items[i]);
            var p = function (name, value) { Object.defineProperty(a, name, { value: value }); };
            p('isEmpty', function () { return a.length === 0; });
            p('isNotEmpty', function () { return a.length > 0; });
            p('first', function () { return a[0]; });
            p('last', function () { return a[a.length - 1]; });
            Object.defineProperty(a, 'size', { get: function () { return a.length; } });
            if (added !== undefined) { p('added', added); p('removed', removed); p('isChanged', isChanged); }
            return a;
        })""")

        fun wrap(entity: XdEntity?, context: IterableWrapperFactory): PersistentEntityWrapper = wrap(entity?.entity, context)
    }

    private val xdEntity: XdEntity get() = entity.toXd()

    /** A value of a script: wrappers for entities, arrays for collections */
    fun toScript(value: Any?): Any? = when (value) {
        is XdEntity -> wrap(value, context)
        is Entity -> wrap(value, context)
        is ScriptingSequence -> sequence(value)
        is Iterable<*> -> ProxyArray.fromList(value.map { toScript(it) })
        else -> value
    }

    private fun sequence(items: Iterable<*>, resolver: PropertyValueResolver? = null): Value {
        val array = ProxyArray.fromList(items.map { toScript(it) })
        val js = Context.getCurrent().eval(SEQUENCE)
        return if (resolver == null) js.execute(array)
        else js.execute(array, sequence(resolver.getAddedLinks(entity)), sequence(resolver.getRemovedLinks(entity)), resolver.isChanged(entity))
    }

    /** The resolver of the module's factory for this property of the entity's type, if there is one */
    private fun resolver(name: String): PropertyValueResolver? = SpecificPropertyValueResolvers.resolverFor(xdEntity, name, context)

    /** A value from a script, as stored */
    private fun fromScript(value: Any?): Any? = when {
        value is Value && value.isHostObject -> fromScript(value.asHostObject<Any>())
        value is Value && value.isProxyObject -> fromScript(value.asProxyObject<org.graalvm.polyglot.proxy.Proxy>())
        value is Value && value.isNull -> null
        value is Value && value.isString -> value.asString()
        value is Value && value.isBoolean -> value.asBoolean()
        value is Value && value.isNumber -> if (value.fitsInLong()) value.asLong() else value.asDouble()
        value is PersistentEntityWrapper -> value.entity
        else -> value
    }

    private fun field(name: String): XdCustomFieldPrototype? =
        (xdEntity as? XdProjectDocument)?.entity?.getLink("project")?.let { getProjectCustomField(it.toXd(), name) }?.prototype

    /** A property or a link of the entity, the custom field of an issue, or the project of a document */
    fun get(name: String): Any? {
        resolver(name)?.let { return it.get(entity) }
        val prototype = field(name)
        return when {
            prototype != null -> prototype.getValue(xdEntity as XdIssue)
            name == "id" && xdEntity is XdProjectDocument -> (xdEntity as XdProjectDocument).idReadable
            entity.getProperty(name) != null -> entity.getProperty(name)
            else -> entity.getLinks(name).toList().let { links ->
                if (holdsMany(name)) ScriptingSequence(links.map { it.toXd<XdEntity>() }) else if (links.size > 1) links else links.firstOrNull()
            }
        }
    }

    /** Whether the entity's type declares the link as one that holds many */
    private fun holdsMany(name: String) =
        xdEntity::class.memberProperties.firstOrNull { it.name == name }?.returnType?.jvmErasure?.isSubclassOf(XdQuery::class) == true

    fun set(name: String, value: Any?) {
        resolver(name)?.let { return it.set(entity, fromScript(value)) }
        val prototype = field(name)
        val stored = fromScript(value)
        when {
            prototype != null -> prototype.setValue(xdEntity as XdIssue, when (stored) {
                is Entity -> stored.toXd<XdEntity>()
                is String -> if (prototype.isBundleType) (getProjectCustomField((xdEntity as XdProjectDocument).project, name)!!.findValue(stored)
                    ?: throw IllegalArgumentException("No value $stored in field $name")) else stored
                else -> stored
            })
            stored is Entity -> entity.setLink(name, stored)
            stored == null -> if (entity.getProperty(name) != null) entity.deleteProperty(name) else entity.deleteLinks(name)
            else -> entity.setProperty(name, stored as Comparable<*>)
        }
    }

    fun isChanged(name: String): Boolean = resolver(name)?.isChanged(entity) ?: entity.hasChanges(name)

    fun oldValue(name: String): Any? = resolver(name).let { if (it != null) it.getOldValue(entity) else PersistentEntityWrapper(context, entity.snapshot).get(name) }

    private inner class Fields : ProxyObject {
        override fun getMember(key: String): Any? = when (key) {
            "isChanged" -> ProxyExecutable { args -> isChanged(args[0].asString()) }
            "oldValue" -> ProxyExecutable { args -> toScript(oldValue(args[0].asString())) }
            "required" -> ProxyExecutable { args -> Assertion.require(this@PersistentEntityWrapper, args[0].let { if (it.isString) it.asString() else it.getMember("name").asString() }, args.getOrNull(1)?.takeUnless { it.isNull }?.asString()) }
            "becomes" -> ProxyExecutable { args -> isChanged(args[0].asString()) && sameValue(get(args[0].asString()), args[1]) }
            else -> toScript(get(key))
        }

        override fun getMemberKeys(): Any = ProxyArray.fromList((xdEntity as? XdProjectDocument)?.project
            ?.let { p -> jetbrains.charisma.customfields.persistence.getFields(p).entityIterable.map { it.toXd<jetbrains.charisma.customfields.persistence.XdProjectCustomField>().prototype.name } }.orEmpty())

        override fun hasMember(key: String) = true
        override fun putMember(key: String, value: Value?) = set(key, value)
    }

    private fun sameValue(value: Any?, expected: Value): Boolean {
        val other = fromScript(expected)
        return when (value) {
            is XdEntity -> value.entity == other || other is String && value.entity.getProperty("name") == other
            else -> value == other
        }
    }

    override fun getMember(key: String): Any? = when (key) {
        "fields" -> Fields()
        "isChanged" -> ProxyExecutable { args -> isChanged(args[0].asString()) }
        "oldValue" -> ProxyExecutable { args -> toScript(oldValue(args[0].asString())) }
        "entityType" -> entity.type
        else -> resolver(key).let { if (it != null) it.get(entity).let { v -> if (v is ScriptingSequence) sequence(v, it) else toScript(v) }
            else if (ScriptingApi.hasInstanceMember(xdEntity, key)) ScriptingApi.instanceMember(xdEntity, key, ::toScript) else toScript(get(key)) }
    }

    override fun getMemberKeys(): Any = ProxyArray.fromList(listOf("fields"))
    override fun hasMember(key: String) = true
    override fun putMember(key: String, value: Value?) = set(key, value)

    override fun equals(other: Any?) = other is PersistentEntityWrapper && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = entity.toString()
}
