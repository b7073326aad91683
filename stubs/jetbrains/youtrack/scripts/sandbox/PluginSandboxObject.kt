// Stand-in for the host product's view of a scripting context from a script: its @PluginSandbox members,
// the target entity under its type's name (`ctx.issue`), wrappers under their own names (`ctx.project`),
// the current user, and what the rule requires under their keys: its fields, link types and other entities.
package jetbrains.youtrack.scripts.sandbox

import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.AbstractObjectAwareContext
import jetbrains.youtrack.scripts.model.ProjectAwarePluginContext
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.security.xdLoggedInUserOrNull
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import jetbrains.youtrack.scripts.wrappers.valueResolveUtil
import kotlinx.dnq.XdEntity
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyArray
import org.graalvm.polyglot.proxy.ProxyObject
import java.util.Locale
import kotlin.reflect.KProperty1
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties

class PluginSandboxObject(private val context: Any) : ProxyObject {
    private val members: Map<String, () -> Any?> by lazy {
        val result = LinkedHashMap<String, () -> Any?>()
        @Suppress("UNCHECKED_CAST")
        context::class.memberProperties.filter { it.findAnnotation<PluginSandbox>() != null || it.getter.findAnnotation<PluginSandbox>() != null }
            .forEach { property ->
                property as KProperty1<Any, *>
                val read = { runCatching { property.get(context) }.getOrNull() }
                val name = property.name.removeSuffix("Wrapper")
                if (name == "target") {
                    (read() as? PersistentEntityWrapper)?.let { result[it.entity.type.replaceFirstChar { c -> c.lowercase(Locale.ROOT) }] = read }
                }
                result[if (name == "appConfiguration") "settings" else name] = read
            }
        result["currentUser"] = { xdLoggedInUserOrNull?.let { wrap(it) } }
        val project = (context as? ProjectAwarePluginContext)?.project
        val requirements = ((context as? AbstractObjectAwareContext)?.pluggableObject as? Rule)?.requirements.orEmpty()
        requirements.flatMap { it.fields }.forEach { field ->
            field.ctxKey?.let { key ->
                result[key] = if (field.type.name == XdIssueLinkPrototype.entityType) {
                    { project?.let { p -> valueResolveUtil.findLinkTypeResolver(null, p, field.name ?: key)?.get(p.entity)?.let { wrap(it) } } }
                } else {
                    { RequiredField(field.name ?: key, project) }
                }
            }
        }
        // the other entities the rule requires, found the way the checker finds them
        requirements.forEach { requirement ->
            (requirement.ctxKeys ?: emptyList()).zip(requirement.values ?: emptyList()).forEach { (key, value) ->
                result[key] = { valueResolveUtil.getProjectEntityValueResolver(null, project?.entity, requirement.name ?: "", false).resolveEnumReference(value)?.let { wrap(it) } }
            }
        }
        result
    }

    private fun wrap(entity: Any) = PersistentEntityWrapper.wrap(entity as XdEntity, context as IterableWrapperFactory)

    /** A field the rule requires, under its key: its `name`, and its values by name */
    private inner class RequiredField(private val name: String, private val project: XdProject?) : ProxyObject {
        override fun getMember(key: String): Any? = if (key == "name") name else
            project?.let { getProjectCustomField(it, name) }?.findValue(key)?.let { wrap(it) }
        override fun getMemberKeys(): Any = ProxyArray.fromList(listOf("name"))
        override fun hasMember(key: String) = true
        override fun putMember(key: String, value: Value?) = throw UnsupportedOperationException("Field $name is read-only")
    }

    override fun getMember(key: String): Any? = members[key]?.invoke()
    override fun getMemberKeys(): Any = ProxyArray.fromList(members.keys.toList())
    override fun hasMember(key: String) = key in members
    override fun putMember(key: String, value: Value?) = throw UnsupportedOperationException("Context member $key is read-only")
}
