/*
 * Keeps an in-memory cache of workflow-domain custom field objects for each project, plus a
 * snapshot of issue link types, and keeps both current through entity listeners. `init` registers
 * the listeners first and then fills the cache while holding the write lock. Listener callbacks
 * then add, drop or replace cached entries, and `destroy` unregisters all four listeners. Writers
 * go through `writeLock`, while readers use the concurrent map and the volatile `links` field
 * without locking.
 */
package jetbrains.youtrack.workflow.model

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.main.addLocalListener
import jetbrains.charisma.main.removeLocalListener
import jetbrains.charisma.persistence.customfields.meta.YCustomField
import jetbrains.charisma.persistence.customfields.meta.YLinkType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.model.YCustomFieldsHolder
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import jetbrains.youtrack.scripts.ydata.CustomFieldsAccessControl
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.hasChanges

import mu.KLogging

import org.springframework.stereotype.Component

@Component("yCustomFieldsHolder")
@LocalScoped
class YCustomFieldsHolderImpl : XdEntityListener<XdProjectCustomField>, YCustomFieldsHolder {

    /**
     * Keyed by project entity. Adds and removals put a new array, but a prototype update
     * overwrites one element of the existing array in place.
     */
    private val yCustomFields = ConcurrentHashMap<Entity, Array<YCustomField>>()

    /**
     * Volatile so that unlocked readers see the array most recently assigned by `initLinks`.
     */
    @Volatile
    var links: Array<YLinkType>? = null
        private set

    private val projectListener = ProjectListener()
    private val prototypeListener = CustomFieldPrototypeListener()
    private val linkTypeListener = LinkTypeListener()

    /**
     * Serializes all writers. Being reentrant, it lets `init` call `initLinks`, which takes the
     * same lock again.
     */
    private val writeLock = ReentrantLock()

    override fun get(): Array<YCustomField> {
        // Merging through a hash set drops fields that are equal under `YCustomField` equality
        // across projects and does not keep any order.
        val set = hashSetOf<YCustomField>()
        yCustomFields.values.forEach {
            set.addAll(it)
        }
        return set.toTypedArray()
    }

    override operator fun get(project: PersistentEntityWrapper): Array<YCustomField>? {
        val entity = project.entity
        // Rejects any wrapper whose entity is not a project. The result is null for a project with
        // no cached entry.
        if (entity.type != XdProject.entityType) {
            throw IllegalArgumentException("Wrapped entity has unexpected type: ${entity.type}, id: ${entity.id}")
        }
        return yCustomFields[entity]
    }

    fun init() {
        // Listeners are registered before loading, so a change that fires during the load waits on
        // the lock. Because `addFields` uses union, a field added twice is stored once.
        registerListeners()
        writeLock.withLock {
            initLinks()
            XdProject.all().asIterable().forEach {
                initForProject(it)
            }
        }
    }

    private fun initLinks() {
        writeLock.withLock {
            links = customFieldsAccessControl.loadLinks().toTypedArray()
        }
    }

    private fun registerListeners() {
        addLocalListener(XdProjectCustomField, this)
        addLocalListener(XdProject, projectListener)
        addLocalListener(XdCustomFieldPrototype, prototypeListener)
        addLocalListener(XdIssueLinkPrototype, linkTypeListener)
    }

    private fun initForProject(project: XdProject) {
        val cfac = customFieldsAccessControl
        val cfs = project.fields.asIterable().map {
            cfac.createCustomField(it.prototype, null, null, AccessControlDomain.WORKFLOW)
        }
        val additionalFields = cfac.additionalFieldsProviders.flatMap {
            it.getAdditionalCustomFieldsNoBundles(project.entity)
        }
        // `union` removes duplicates between the project's own fields and the provider fields,
        // keeping first-seen order.
        addFields(project, cfs.union(additionalFields))
    }

    override fun addedSync(added: XdProjectCustomField) {
        // If the project has no cached entry yet, `addFields` starts from an empty list, so the
        // result holds just this field.
        addFields(added.project, listOf(
                customFieldsAccessControl.createCustomField(added.prototype, null, null, AccessControlDomain.WORKFLOW)
        ))
    }

    override fun removedSync(removed: XdProjectCustomField) {
        writeLock.withLock {
            val project = removed.project
            // Fields of a project that is itself being removed are left alone, since
            // `ProjectListener.removedSync` drops the whole entry.
            if (project.isRemoved) {
                return
            }
            val existing = yCustomFields[project.entity] ?: return
            val name = removed.prototype.name
            // Matches on the prototype's entity id as a string. For example, with 3 cached fields
            // and one match, 2 remain. With no match the sizes are equal, and the error branch
            // leaves the cache unchanged.
            val replacement = existing.filter { field ->
                field.id != removed.prototype.entityId.toString()
            }.toTypedArray()
            if (replacement.size == existing.size) {
                logger.error("Can not find Y-representation of ProjectCustomField '$name' that's being removed")
                return
            }
            yCustomFields.put(project.entity, replacement)
        }
    }

    private fun addFields(project: XdProject, toBeAdded: Iterable<YCustomField>) {
        // The read, merge and put happen under the lock, so two concurrent adds for the same
        // project cannot overwrite each other's result.
        writeLock.withLock {
            yCustomFields.put(project.entity, (yCustomFields[project.entity]?.asIterable() ?: emptyList())
                    .union(toBeAdded)
                    .toTypedArray())
        }
    }

    fun destroy() {
        removeLocalListener(XdProjectCustomField, this)
        removeLocalListener(XdProject, projectListener)
        removeLocalListener(XdCustomFieldPrototype, prototypeListener)
        removeLocalListener(XdIssueLinkPrototype, linkTypeListener)
    }

    private inner class ProjectListener : XdEntityListener<XdProject> {
        override fun addedAsync(added: XdProject) {
            // Only provider fields are added here. The project's own custom fields arrive
            // separately through `addedSync` for `XdProjectCustomField`.
            addFields(added, customFieldsAccessControl.additionalFieldsProviders.flatMap {
                it.getAdditionalCustomFieldsNoBundles(added.entity)
            })
        }

        override fun removedSync(removed: XdProject) {
            writeLock.withLock {
                yCustomFields.remove(removed.entity)
            }
        }
    }

    private inner class CustomFieldPrototypeListener : XdEntityListener<XdCustomFieldPrototype> {
        override fun updatedSync(old: XdCustomFieldPrototype, current: XdCustomFieldPrototype) {
            // Every cached project array is rebuilt only when one of three tracked properties
            // changed, one of them being `isDefault`.
            if (old.hasChanges(YCustomFieldsHolderImplCustomFieldPrototypeListenerUpdatedSyncClosure) || old.hasChanges(XdCustomFieldPrototype::isDefault) ||
                    old.hasChanges(YCustomFieldsHolderImplCustomFieldPrototypeListenerUpdatedSyncClosure2)) {
                val cfac = customFieldsAccessControl
                writeLock.withLock {
                    yCustomFields.values.forEach {
                        replace(cfac, it, old, current)
                    }
                }
            }
        }

        // Replaces the field matching the old prototype's name in place
        private fun replace(accessControl: CustomFieldsAccessControl,
                            fields: Array<YCustomField>,
                            old: XdCustomFieldPrototype,
                            current: XdCustomFieldPrototype) {
            // Finds the first field whose name equals the old prototype's name, so a rename is
            // still matched. Because the element is replaced inside the cached array, readers
            // already holding that array see the new field.
            val existingIndex = fields.indices.firstOrNull { fields[it].name == old.name } ?: -1
            if (existingIndex > -1) {
                fields[existingIndex] = accessControl.createCustomField(current, null, null, AccessControlDomain.WORKFLOW)
            }
        }
    }

    /**
     * Any add, update or removal of a link type reloads the whole list rather than patching it.
     */
    inner class LinkTypeListener : XdEntityListener<XdIssueLinkPrototype> {
        override fun addedSync(added: XdIssueLinkPrototype) {
            initLinks()
        }

        override fun updatedSync(old: XdIssueLinkPrototype, current: XdIssueLinkPrototype) {
            initLinks()
        }

        override fun removedSync(removed: XdIssueLinkPrototype) {
            initLinks()
        }
    }

    companion object: KLogging()
}
