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
import kotlinx.dnq.toXd
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyArray
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.graalvm.polyglot.proxy.ProxyObject

open class PersistentEntityWrapper(val context: IterableWrapperFactory, val entity: TransientEntity) : ProxyObject {
    companion object {
        fun wrap(entity: Entity?, context: IterableWrapperFactory): PersistentEntityWrapper =
            PersistentEntityWrapper(context, (entity ?: throw IllegalArgumentException("No entity to wrap")) as TransientEntity)

        fun wrap(entity: XdEntity?, context: IterableWrapperFactory): PersistentEntityWrapper = wrap(entity?.entity, context)
    }

    private val xdEntity: XdEntity get() = entity.toXd()

    /** A value of a script: wrappers for entities, arrays for collections */
    fun toScript(value: Any?): Any? = when (value) {
        is XdEntity -> wrap(value, context)
        is Entity -> wrap(value, context)
        is Iterable<*> -> ProxyArray.fromList(value.map { toScript(it) })
        else -> value
    }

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
        val prototype = field(name)
        return when {
            prototype != null -> prototype.getValue(xdEntity as XdIssue)
            name == "id" && xdEntity is XdProjectDocument -> (xdEntity as XdProjectDocument).idReadable
            entity.getProperty(name) != null -> entity.getProperty(name)
            else -> entity.getLinks(name).toList().let { links -> if (links.size > 1) links else links.firstOrNull() }
        }
    }

    fun set(name: String, value: Any?) {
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

    fun isChanged(name: String): Boolean = entity.hasChanges(name)

    fun oldValue(name: String): Any? = PersistentEntityWrapper(context, entity.snapshot).get(name)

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
        else -> if (ScriptingApi.hasInstanceMember(xdEntity, key)) ScriptingApi.instanceMember(xdEntity, key, ::toScript) else toScript(get(key))
    }

    override fun getMemberKeys(): Any = ProxyArray.fromList(listOf("fields"))
    override fun hasMember(key: String) = true
    override fun putMember(key: String, value: Value?) = set(key, value)

    override fun equals(other: Any?) = other is PersistentEntityWrapper && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = entity.toString()
}
