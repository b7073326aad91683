// Stand-in for the host product's script runner on GraalJS: Graal contexts and their pools, the scripting context
// holder, reading properties of exported script objects, and loading an app entry as a CommonJS module whose
// exports go to the visitors.
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.restricted.ScriptSourceProvider
import jetbrains.youtrack.scripts.visitors.TopLevelVisitor
import jetbrains.youtrack.scripts.visitors.ScriptingApi
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.toList
import jetbrains.youtrack.workflow.visitors.EmptyValue
import jetbrains.youtrack.workflow.visitors.ObjectVisitor
import jetbrains.youtrack.workflow.visitors.RulePropertyException
import mu.KLogger
import mu.KotlinLogging
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Engine
import org.graalvm.polyglot.HostAccess
import org.graalvm.polyglot.Source
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.graalvm.polyglot.proxy.ProxyObject
import java.util.concurrent.locks.ReentrantLock

/** Classes and class names that scripts may look up */
open class ScriptingClassShutter {
    open val classesAllowedForLookup: Set<Class<*>> get() = emptySet()
    open val classNamesAllowedForLookup: List<String> get() = emptyList()

    fun isAllowed(className: String) = className in classNamesAllowedForLookup || classesAllowedForLookup.any { it.name == className }
}

/** Creates the Graal contexts scripts run in */
open class ScriptingContextFactory {
    companion object {
        private val sharedEngine: Engine by lazy { Engine.newBuilder().option("engine.WarnInterpreterOnly", "false").build() }
    }

    /** The engine every context runs on */
    val engine: Engine get() = sharedEngine

    open var scriptSourceProvider: ScriptSourceProvider = ScriptSourceProvider.NONE
    var classShutter: ScriptingClassShutter = ScriptingClassShutter()

    open fun newContext(): Context = Context.newBuilder("js").engine(engine)
        .allowHostAccess(HostAccess.ALL)
        .allowHostClassLookup { classShutter.isAllowed(it) }
        .build()
}

/** A set of contexts; scripts enter one at a time. One context is enough here. */
interface GraalContextPool {
    fun canEnter(): Boolean
    fun close()
}

abstract class AbstractGraalContextPool(private val factory: ScriptingContextFactory) : GraalContextPool {
    private val lock = ReentrantLock()
    private var context: Context? = null
    @Volatile
    private var closed = false

    /** Makes the context a script was loaded in the pool's context */
    fun adopt(context: Context) {
        this.context = context
    }

    override fun canEnter() = !closed

    override fun close() {
        closed = true
        lock.lock()
        try {
            context?.close(true)
            context = null
        } finally {
            lock.unlock()
        }
    }

    fun <T> enter(block: () -> T): T {
        check(!closed) { "Context pool is closed" }
        lock.lock()
        try {
            val context = context ?: factory.newContext().also { context = it }
            context.enter()
            try {
                return block()
            } finally {
                context.leave()
            }
        } finally {
            lock.unlock()
        }
    }
}

open class GraalContextPoolImpl(factory: ScriptingContextFactory, val size: Int) : AbstractGraalContextPool(factory)

open class SingleContextPool(factory: ScriptingContextFactory) : AbstractGraalContextPool(factory)

object GraalContextPoolFactory {
    val regularContextPoolSize: Int get() = Integer.getInteger("jetbrains.youtrack.scripts.contextPoolSize", 4)
}

/** The context the current thread has entered */
fun getRequiredGraalContext(): Context = Context.getCurrent()

/** The scripting contexts of the current thread, innermost last */
object ScriptingContextHolder {
    private val stack = ThreadLocal.withInitial { ArrayDeque<AbstractScriptingContext>() }

    fun set(context: AbstractScriptingContext) = stack.get().addLast(context)

    fun get(): AbstractScriptingContext = stack.get().lastOrNull() ?: error("No scripting context")

    fun remove() {
        stack.get().removeLastOrNull()
    }

    /** The outermost context of the thread (the one a transaction's rules run under) */
    @get:JvmName("tailValue")
    val tail: AbstractScriptingContext? get() = stack.get().firstOrNull()

    fun getTail() = tail

    fun addTmpFile(prefix: String, suffix: String) = get().addTmpFile(prefix, suffix)
}

@get:JvmName("scriptingContextHolderInstance")
val scriptingContextHolder = ScriptingContextHolder

fun getScriptingContextHolder() = ScriptingContextHolder

private fun javaTypesOf(jsType: String): List<Class<*>> = jsType.split('|').map {
    when (it) {
        "string" -> String::class.java
        "boolean" -> Boolean::class.javaObjectType
        "number" -> Double::class.javaObjectType
        else -> Value::class.java
    }
}

/** The member a property path names, converted to the first of the Java types it fits */
@Suppress("UNCHECKED_CAST")
fun <T> Value.getProperty(property: String, jsType: String, vararg javaTypes: Class<*>): T? {
    val member = if (hasMembers()) getMember(property.substringAfterLast('.')) else null
    if (member == null || member.isNull) return null
    val types = javaTypes.toList().ifEmpty { javaTypesOf(jsType) }
    for (type in types) {
        val converted: Any? = when (type) {
            String::class.java -> member.takeIf { it.isString }?.asString()
            Boolean::class.java, Boolean::class.javaObjectType -> member.takeIf { it.isBoolean }?.asBoolean()
            Long::class.java, Long::class.javaObjectType -> member.takeIf { it.isNumber && it.fitsInLong() }?.asLong()
            Int::class.java, Int::class.javaObjectType -> member.takeIf { it.isNumber && it.fitsInInt() }?.asInt()
            Double::class.java, Double::class.javaObjectType -> member.takeIf { it.isNumber }?.asDouble()
            Value::class.java -> member.takeIf { if (jsType.contains("function")) it.canExecute() else it.hasMembers() }
            else -> null
        }
        if (converted != null) return converted as T
    }
    val actual = when {
        member.isString -> String::class.java
        member.isBoolean -> Boolean::class.javaObjectType
        member.isNumber -> Double::class.javaObjectType
        else -> Value::class.java
    }
    throw RulePropertyException(property, jsType, types.toTypedArray(), actual, null)
}

fun <T> Value.getRequiredProperty(property: String, jsType: String, vararg javaTypes: Class<*>): T =
    getProperty<T>(property, jsType, *javaTypes) ?: throw RulePropertyException(
        property, jsType, javaTypes.toList().ifEmpty { javaTypesOf(jsType) }.toTypedArray(), null,
        if (hasMember(property.substringAfterLast('.'))) EmptyValue.NULL else EmptyValue.UNDEFINED
    )

fun Value.requiredString(property: String): String = getRequiredProperty(property, "string")

fun Value.string(property: String): String? = getProperty(property, "string")

/** Runs the scripts of app entries and turns their exports into pluggable objects */
abstract class AbstractScriptRunner<T : PluggableObject> {
    abstract val accessControlDomain: AccessControlDomain
    open val logger: KLogger get() = KotlinLogging.logger(javaClass.name)

    open fun initEnvironment(environment: MutableMap<String, Any>) {}

    abstract fun contextPoolOf(pluggableObject: T): GraalContextPool

    /** The factory of the context an entry is first loaded in */
    protected open val loadingContextFactory: ScriptingContextFactory
        get() = ServiceLocator.getBean("workflowContextFactory") as ScriptingContextFactory

    /** Loads the entry: null when it exports nothing a top-level visitor takes (a library file) */
    @Suppress("UNCHECKED_CAST")
    fun load(entry: XdPluginEntry, visitors: Collection<ObjectVisitor<*, *>>): PluggableObject? {
        val context = loadingContextFactory.newContext()
        var adopted = false
        try {
            context.enter()
            try {
                val environment = LinkedHashMap<String, Any>()
                initEnvironment(environment)
                val bindings = context.getBindings("js")
                environment.forEach { (name, value) -> bindings.putMember(name, value) }
                val exports = CommonJsModules(context, entry, environment).exports(entry.name)
                val topLevel = visitors.filterIsInstance<TopLevelVisitor>().sortedByDescending { it.priority }
                    .flatMap { v -> (v as ObjectVisitor<*, *>).keys.map { v to it } }
                    .firstOrNull { (_, key) -> exports.hasMember(key) } ?: return null
                val visitingContext = ObjectVisitor.VisitingContext(entry.fullName.toString())
                val visitor = topLevel.first as ObjectVisitor<Any, Any>
                val pluggableObject = try {
                    visitor.visit(exports.getMember(topLevel.second), visitingContext) as PluggableObject
                } catch (e: LocalizedLogicException) {
                    throw e
                } catch (e: RuntimeException) {
                    throw ObjectVisitor.constructException(entry.fullName.toString(), e.localizedMessage ?: e.toString(), e)
                }
                pluggableObject.loadedFrom(entry)
                pluggableObject.contextPool = contextPoolOf(pluggableObject as T).also { (it as AbstractGraalContextPool).adopt(context) }
                adopted = true
                return pluggableObject
            } finally {
                context.leave()
            }
        } finally {
            if (!adopted) context.close()
        }
    }
}

/** Script files of an app as CommonJS modules: `require` serves sibling files and the scripting API modules */
private class CommonJsModules(private val context: Context, private val entry: XdPluginEntry, private val environment: Map<String, Any>) {
    private val loaded = HashMap<String, Value>()

    fun exports(name: String): Value = loaded[name] ?: run {
        val sibling = entry.plugin.entries.toList().firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("Cannot find module '$name' in ${entry.plugin.name}")
        val module = context.eval("js", "({exports: {}})")
        // The exports object is cached before the script runs, so a cyclic require gets the partly
        // filled exports, as in Node; but if the script throws, the entry stays cached, whereas
        // Node's CommonJS loader removes a module that failed to load from its cache.
        loaded[name] = module.getMember("exports")
        val source = Source.newBuilder("js", "(function (exports, require, module, __filename, __dirname) {${sibling.script ?: ""}\n})", sibling.fullName.toString()).buildLiteral()
        context.eval(source).execute(module.getMember("exports"), ProxyExecutable { args -> require(args[0].asString()) }, module, sibling.name, "")
        module.getMember("exports").also { loaded[name] = it }
    }

    fun require(name: String): Any = when {
        name == "@jetbrains/youtrack-scripting-api/entities" -> ScriptingApi.entities(context)
        name == "@jetbrains/youtrack-scripting-api/workflow" -> ProxyObject.fromMap(mapOf("check" to environment["checkCondition"], "message" to environment["message"]))
        name.startsWith("@") -> throw IllegalArgumentException("Cannot find module '$name'")
        else -> exports(name.removePrefix("./").removeSuffix(".js"))
    }
}
