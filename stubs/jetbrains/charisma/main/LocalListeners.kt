// Stand-in for the host product's local (this node's) entity listeners.
package jetbrains.charisma.main

import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener

fun <T : XdEntity> addLocalListener(type: XdEntityType<T>, listener: XdEntityListener<T>) =
    transientEntityStore.eventsMultiplexer.addListener(type, listener)

fun <T : XdEntity> removeLocalListener(type: XdEntityType<T>, listener: XdEntityListener<T>) =
    transientEntityStore.eventsMultiplexer.removeListener(type, listener)
