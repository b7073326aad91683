// Stand-in for the host product's cache of loaded scripting objects: every entry of every stored app is loaded
// through the script runner when it is created or changed (a failure rejects the change), dropped when it is
// removed, and the listeners are told. Which objects apply to which project is read from the app configurations.
package jetbrains.youtrack.scripts.model

import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.scripts.checker.ApplicabilityCheck
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.persistent.AbstractScriptRunner
import jetbrains.youtrack.scripts.persistent.pluginEntryConfigurations
import jetbrains.youtrack.scripts.visitors.ScriptingApi
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.scripts.persistent.getCanBeAttached
import jetbrains.youtrack.scripts.persistent.getAttachedProjects
import jetbrains.youtrack.scripts.persistent.attach
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@Component
class LoadedPluggableObjectsLocal : AppLifecycleListener {
    companion object : KLogging()

    class ObjectContainer(val entry: XdPluginEntry, val pluggableObject: PluggableObject)

    class ProjectUsageContainer(val scriptingObject: PluggableObject?, val isApplicable: Boolean, val isActivated: Boolean, val updated: Long)

    @Autowired(required = false)
    var checks: List<ApplicabilityCheck> = emptyList()

    private val objects = ConcurrentHashMap<EntityId, ObjectContainer>()
    private val listeners = CopyOnWriteArrayList<ScriptingObjectListener>()

    private val runner: AbstractScriptRunner<*>
        get() = (ServiceLocator.context.getBeansOfType(AbstractScriptRunner::class.java).values.single())

    fun addObjectListener(listener: ScriptingObjectListener) {
        listeners += listener
    }

    val scriptingObjects: Map<XdPluginEntry, ObjectContainer>
        get() = objects.values.associateBy { it.entry }

    fun getPluggableObject(entry: XdPluginEntry): PluggableObject? = objects[entry.entityId]?.pluggableObject

    private fun containersOf(project: XdProject): Map<XdPluginEntry, ProjectUsageContainer> = transactional {
        project.pluginEntryConfigurations.associate { configuration ->
            val entry = configuration.entry
            entry to ProjectUsageContainer(getPluggableObject(entry), isApplicable(project, entry), configuration.enabled && !project.archived, entry.updated)
        }
    }

    /** Per project, the loaded objects of the entries attached to it; a project's are read when asked for */
    val objectIsApplicable: Map<XdProject, Map<XdPluginEntry, ProjectUsageContainer>>
        get() = object : AbstractMap<XdProject, Map<XdPluginEntry, ProjectUsageContainer>>() {
            override val entries get() = transactional { XdProject.all().asSequence().associateWith { containersOf(it) }.entries }
            override fun get(key: XdProject) = containersOf(key)
            override fun containsKey(key: XdProject) = true
        }

    fun getValidationProblems(project: XdProject, entry: XdPluginEntry): List<ValidationProblem> =
        getPluggableObject(entry)?.let { obj -> checks.flatMap { it.check(project, obj) }.onEach { it.scope = "${project.entityId}/${entry.entityId}" } } ?: emptyList()

    fun isApplicable(project: XdProject, entry: XdPluginEntry) = getValidationProblems(project, entry).isEmpty()

    /** The problems of every loaded object in every project it is attached to */
    val validationProblems: Iterable<ValidationProblem>
        get() = transactional {
            objectIsApplicable.flatMap { (project, entries) -> entries.keys.flatMap { getValidationProblems(project, it) } }
        }

    private fun load(entry: XdPluginEntry) {
        val loaded = runner.load(entry, ScriptingApi.visitors)
        unload(entry)
        if (loaded != null) {
            objects[entry.entityId] = ObjectContainer(entry, loaded)
            logger.info { "Loaded ${loaded.shortTypeName} ${loaded.fqName}" }
            listeners.forEach { it.addedObject(loaded) }
        }
    }

    private fun unload(entry: XdPluginEntry) {
        objects.remove(entry.entityId)?.let { container ->
            listeners.forEach { it.removedObject(container.pluggableObject) }
        }
    }

    override fun start() {
        transientEntityStore.eventsMultiplexer.addListener(XdPluginEntry, object : XdEntityListener<XdPluginEntry> {
            // a new rule of an app is attached where the app is
            override fun addedSyncBeforeConstraints(added: XdPluginEntry) {
                load(added)
                if (added.getCanBeAttached()) added.plugin.getAttachedProjects().forEach { added.attach(it) }
            }

            override fun updatedSyncBeforeConstraints(old: XdPluginEntry, current: XdPluginEntry) {
                if (old.script != current.script || old.name != current.name) load(current)
            }

            override fun removedSync(removed: XdPluginEntry) = unload(removed)
        })
        transactional {
            XdPluginEntry.all().toList().forEach { entry ->
                try {
                    load(entry)
                } catch (e: Exception) {
                    logger.error(e) { "Can't load ${entry.fullName}" }
                }
            }
        }
    }
}

val loadedPluggableObjectsLocal: LoadedPluggableObjectsLocal
    get() = ServiceLocator.getBean("loadedPluggableObjectsLocal") as LoadedPluggableObjectsLocal
