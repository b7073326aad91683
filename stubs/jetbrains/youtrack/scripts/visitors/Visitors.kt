// Stand-in for the host product's scripting API surface: the visitors that turn exported script objects into
// pluggable objects, the requirements of a rule, the `entities` module built from the module's @ApiMethod
// extension functions on entity companions, and the members its @ApiMethod extension functions add to entities.
package jetbrains.youtrack.scripts.visitors

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.host.HOST_PACKAGES
import jetbrains.youtrack.host.MODULE_PACKAGES
import jetbrains.youtrack.scripts.meta.YPrimitiveType
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.workflow.visitors.ObjectVisitor
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.graalvm.polyglot.proxy.ProxyObject
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.TypeFilter
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Locale

/** A visitor of a script's exports */
interface TopLevelVisitor {
    val priority: Int
}

/** Reads the `requirements` of a rule: fields of the target with their types and values, and other entities */
object RequirementsVisitor {
    private fun isFieldType(type: String) = type.endsWith(".fieldType") || type in YPrimitiveType.getPrimitiveTypes()

    /** The type a requirement or a user input declares: a field type string, or an entity type of the `entities` module */
    fun retrieveType(o: Value, ctx: ObjectVisitor.VisitingContext, errorMessage: (String) -> String): String {
        val type = o.getMember("type")
        return when {
            type == null || type.isNull -> throw ObjectVisitor.constructException(ctx.scriptFullName, errorMessage("undefined"))
            type.isString -> type.asString()
            else -> type.getProperty<String>("\$type", "string") ?: throw ObjectVisitor.constructException(ctx.scriptFullName, errorMessage(type.toString()))
        }
    }

    fun visit(requirements: Value?, ctx: ObjectVisitor.VisitingContext, targetType: String): List<TypeRequirement> {
        val target = TypeRequirement(targetType)
        val result = mutableListOf(target)
        val fields = mutableListOf<FieldRequirement>()
        for (key in requirements?.memberKeys.orEmpty()) {
            val o = requirements!!.getMember(key)
            val type = retrieveType(o, ctx) { localizer.localizedMsg("RequirementVisitor.Unexpected_requirement_type_See_documentation_of_list_of_allowed_types") }
            if (type == "IssueLinkPrototype") {
                // a link type with its outward and inward names, each a multi-value field of issues
                fields += FieldRequirement(o.getProperty<String>("name", "string") ?: key).apply {
                    ctxKey = key
                    this.type = TypeRequirement(type, true).apply {
                        this.fields = listOfNotNull(o.getProperty<String>("outward", "string"), o.getProperty<String>("inward", "string"))
                            .map { end -> FieldRequirement(end).apply { this.type = TypeRequirement("Issue", true) } }
                    }
                }
            } else if (isFieldType(type)) {
                fields += FieldRequirement(o.getProperty<String>("name", "string") ?: key).apply {
                    ctxKey = key
                    this.type = TypeRequirement(type.removeSuffix(".fieldType"), o.getProperty<Boolean>("multi", "boolean") == true).apply {
                        primitive = type in YPrimitiveType.getPrimitiveTypes()
                        values = o.memberKeys.filter { it !in setOf("type", "name", "multi") }
                            .map { v -> o.getMember(v).takeIf { it.hasMembers() }?.getProperty<String>(if (type == "User.fieldType") "login" else "name", "string") ?: v }
                    }
                }
            } else {
                result += TypeRequirement(type).apply {
                    ctxKeys = listOf(key)
                    values = listOf(o.getProperty<String>(when (type) { "User" -> "login"; "Issue" -> "id"; else -> "name" }, "string") ?: key)
                }
            }
        }
        target.fields = fields
        return result
    }
}

/** What the module offers scripts, found on the class path of the module's packages */
object ScriptingApi {
    private fun classes(filter: TypeFilter): List<Class<*>> {
        val scanner = object : ClassPathScanningCandidateComponentProvider(false) {
            override fun isCandidateComponent(beanDefinition: AnnotatedBeanDefinition) = true
        }
        scanner.addIncludeFilter(filter)
        return (MODULE_PACKAGES + HOST_PACKAGES).flatMap { scanner.findCandidateComponents(it) }.mapNotNull { it.beanClassName }.distinct()
            .map { Class.forName(it) }
    }

    /** An instance of each concrete object visitor */
    val visitors: List<ObjectVisitor<*, *>> by lazy {
        classes { reader, _ -> !reader.classMetadata.isAbstract && reader.classMetadata.isConcrete }
            .filter { ObjectVisitor::class.java.isAssignableFrom(it) && it.constructors.any { c -> c.parameterCount == 0 } }
            .map { it.getConstructor().newInstance() as ObjectVisitor<*, *> }
    }

    /** An instance of each sub-resource the module adds to REST entities */
    val pluginResources: List<jetbrains.charisma.plugin.PluginResource<*>> by lazy {
        classes { reader, _ -> reader.classMetadata.isConcrete && reader.classMetadata.interfaceNames.contains(jetbrains.charisma.plugin.PluginResource::class.java.name) }
            .map { it.getConstructor().newInstance() as jetbrains.charisma.plugin.PluginResource<*> }
    }

    private class Member(val method: Method, val isProperty: Boolean)

    /** Per entity type name, the API members declared on the companion of its entity class */
    private val members = sortedMapOf<String, MutableMap<String, Member>>()

    /** Per script name, the API members declared on instances of entity classes */
    private val instanceMembers = HashMap<String, MutableList<Member>>()

    /** Scans the module's file facades for @ApiMethod extension functions on entity classes and their companions */
    private val scanned by lazy {
        classes { reader, _ -> reader.classMetadata.className.endsWith("Kt") }.forEach { facade ->
            for (method in facade.declaredMethods) {
                val receiver = method.parameterTypes.firstOrNull() ?: continue
                val isCompanion = receiver.name.endsWith("\$Companion")
                val entityClass = (if (isCompanion) receiver.enclosingClass else receiver) ?: continue
                if (!Modifier.isStatic(method.modifiers) || !Modifier.isPublic(method.modifiers) || '$' in method.name ||
                    !XdEntity::class.java.isAssignableFrom(entityClass)) continue
                val isAnnotatedProperty = facade.declaredMethods.any { it.name == "${method.name}\$annotations" && it.isAnnotationPresent(ApiMethod::class.java) }
                if (!isAnnotatedProperty && !method.isAnnotationPresent(ApiMethod::class.java)) continue
                val isGetter = method.parameterCount == 1 && method.name.matches(Regex("(get|is)[A-Z].*"))
                val isProperty = isGetter && (isAnnotatedProperty || !isCompanion)
                val name = if (isProperty) method.name.removePrefix("get").replaceFirstChar { it.lowercase(Locale.ROOT) } else method.name
                if (isCompanion) members.getOrPut(entityClass.simpleName.removePrefix("Xd")) { linkedMapOf() }[name] = Member(method, isProperty)
                else instanceMembers.getOrPut(name) { mutableListOf() } += Member(method, isProperty)
            }
        }
    }

    val entityTypeNames: Set<String> get() = members.also { scanned }.keys

    private fun companionOf(method: Method) = method.parameterTypes[0].let { c -> c.enclosingClass.getField("Companion").get(null) }

    /** A script's value as a parameter of the given type; an exception when it doesn't fit */
    private fun argument(value: Value, type: Class<*>): Any? = when {
        value.isNull -> null
        value.isProxyObject && value.asProxyObject<org.graalvm.polyglot.proxy.Proxy>() is PersistentEntityWrapper ->
            value.asProxyObject<PersistentEntityWrapper>().entity.toXd<XdEntity>().takeIf { type.isInstance(it) } ?: throw IllegalArgumentException("Not a ${type.simpleName}")
        Map::class.java.isAssignableFrom(type) -> value.`as`(Map::class.java)
        else -> value.`as`(type)
    }

    /** Types of custom field values: a requirement or a user input names one by its `fieldType` */
    private val fieldValueTypes = listOf("enum", "state", "build", "ownedField").map { XdCustomFieldPrototype.valueTypeOf(it).entityType }

    /** Entity types a rule's requirements may name */
    private val requirementTypes = listOf("User", "UserGroup", "IssueTag", "IssueLinkPrototype", "SavedQuery", "Project", "Issue")

    /** Whether an @ApiMethod extension function of the entity's class, or of a superclass, has the script name */
    fun hasInstanceMember(entity: XdEntity, name: String): Boolean =
        instanceMembers.also { scanned }[name].orEmpty().any { it.method.parameterTypes[0].isInstance(entity) }

    /** The member's value for a property, or a function that calls the overload the arguments fit; results go through [toScript] */
    fun instanceMember(entity: XdEntity, name: String, toScript: (Any?) -> Any?): Any? {
        val candidates = instanceMembers.also { scanned }[name].orEmpty().filter { it.method.parameterTypes[0].isInstance(entity) }
        fun call(member: Member, args: Array<out Any?>): Any? = try {
            toScript(member.method.invoke(null, entity, *args))
        } catch (e: java.lang.reflect.InvocationTargetException) {
            throw e.targetException
        }
        candidates.firstOrNull { it.isProperty }?.let { return call(it, emptyArray()) }
        return ProxyExecutable { args ->
            val fits = candidates.filter { it.method.parameterCount - 1 >= args.size }.firstNotNullOfOrNull { member ->
                runCatching { member to member.method.parameterTypes.drop(1).mapIndexed { i, type -> args.getOrNull(i)?.let { argument(it, type) } } }.getOrNull()
            } ?: throw IllegalArgumentException("No $name of ${entity.javaClass.simpleName} takes (${args.joinToString()})")
            call(fits.first, fits.second.toTypedArray())
        }
    }

    /** The `entities` module of a context: each entity type with its API members and its `$type` */
    fun entities(context: Context): ProxyObject = ProxyObject.fromMap(((fieldValueTypes + requirementTypes).associateWith { emptyMap<String, Member>() } + members.also { scanned }).mapValues { (typeName, typeMembers) ->
        ProxyObject.fromMap(typeMembers.mapValues<String, Member, Any?> { (_, member) ->
            val companion = companionOf(member.method)
            if (member.isProperty) member.method.invoke(null, companion)
            else ProxyExecutable { args ->
                val types = member.method.parameterTypes.drop(1)
                member.method.invoke(null, companion, *types.mapIndexed { i, type -> args.getOrNull(i)?.let { argument(it, type) } }.toTypedArray())
            }
        } + ("\$type" to typeName) + (if (typeName in fieldValueTypes) mapOf("fieldType" to "$typeName.fieldType") else emptyMap()))
    })
}
