/*
 * Keeps a prefix tree of event names for one rule type in step with the loaded scripting objects.
 * install resets the event map and the tree, then indexes the events of every rule already loaded.
 * It then registers a listener that adds or removes events as matching rules load and unload. The
 * map records, for each lowercased event key, the rules that declare that event. An event enters
 * the tree with its first rule and leaves it when its last rule is removed. Subclasses decide
 * which events a rule declares.
 */
package jetbrains.youtrack.workflow.parser

import java.util.Locale

import jetbrains.charisma.keyword.prefixIterableFactory
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey
import jetbrains.youtrack.parser.api.TreeKeyLocation
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.model.ScriptingObjectListener
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.Rule

import kotlin.reflect.KClass
import kotlin.reflect.full.cast
import kotlin.reflect.full.safeCast

abstract class EventInstaller<T : Rule>(private val eventTreeKey: IdentityPrefixCollectionKey<EventFieldValue>, val installerName: String, val ruleType: KClass<T>) : PrefixTreeInstaller<Event, EventFieldValue>(eventTreeKey), IPrefixTreeInstaller {

    /**
     * Maps each lowercased event key to the rules that declare it; a set is dropped as soon as it
     * becomes empty.
     */
    private val events = HashMap<String, MutableSet<Rule>>()

    protected abstract fun getEvents(rule: T): Iterable<Event>

    override fun install() {
        // Clearing the map first means a repeated install does not keep counts from before the
        // fresh tree.
        events.clear()
        prefixTrees.putTree(eventTreeKey, prefixIterableFactory.createPrefixTree(), TreeKeyLocation.NORMAL, TreeKeyLocation.NORMAL, null)
        loadedPluggableObjectsLocal.scriptingObjects.values.forEach { container ->
            val rule: T? = ruleType.safeCast(container.pluggableObject)
            if (rule != null) {
                addEvents(getEvents(rule), rule)
            }
        }
        loadedPluggableObjectsLocal.addObjectListener(object : ScriptingObjectListener {
            override fun addedObject(pluggableObject: PluggableObject) {
                val rule: T? = ruleType.safeCast(pluggableObject)
                if (rule != null) {
                    addEvents(getEvents(rule), rule)
                }
            }
            override fun removedObject(pluggableObject: PluggableObject) {
                val rule: Rule? = ruleType.safeCast(pluggableObject)
                if (rule != null) {
                    removeEvents(getEvents(ruleType.cast(pluggableObject)), rule)
                }
            }
        })

    }

    private fun addEvents(events: Iterable<Event>, rule: Rule) {
        events.forEach { addEvent(it, rule) }
    }

    private fun removeEvents(events: Iterable<Event>, rule: Rule) {
        events.forEach { removeEvent(it.key, rule) }
    }

    protected fun addEvent(event: Event, rule: Rule) {
        // Lowercasing with the root locale makes "Fixed" and "fixed" share one entry. The block
        // inside getOrPut runs only for a key's first rule, so that rule's event is added to the
        // tree once.
        val eventKey = event.key.toLowerCase(Locale.ROOT)
        events.getOrPut(eventKey) {
            HashSet<Rule>().also { add(event) }
        }.add(rule)
    }

    protected fun removeEvent(key: String, rule: Rule) {
        val eventKey = key.toLowerCase(Locale.ROOT)
        // An absent or empty set is ignored. Removing the last rule deletes the key's tree entries
        // and its map entry.
        events[eventKey]?.takeIf { it.isNotEmpty() }?.also {
            it.remove(rule)
            if (it.isEmpty()) {
                remove(key)
                events.remove(eventKey)
            }
        }
    }

    private fun remove(key: String) {
        // Deletes the tree entry for each word the key splits into, starting at offset 0.
        splitWords(key, 0).forEach { pair ->
            remove(treeKey, pair.first, null)
        }
    }

    /**
     * Tree words come from the event's name, whereas the map is keyed by the event's key.
     */
    override fun getKey(entity: Event): Iterable<Pair<String, Int>> {
        return splitWords(entity.name, 0)
    }

    override val name: String
        get() = installerName
}
