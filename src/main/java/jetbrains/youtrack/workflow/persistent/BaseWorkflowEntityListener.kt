/*
 * Base for listeners that pass entity add, remove and update events to overridable hooks, but only
 * while the application is running. Spring injects eventsMultiplexer before it calls
 * afterPropertiesSet. That call registers this listener once for each entity type given to the
 * constructor. Subclasses override only the hooks they need, since the default hooks do nothing.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import org.springframework.beans.factory.InitializingBean
import org.springframework.beans.factory.annotation.Autowired

abstract class BaseWorkflowEntityListener<T : XdEntity>(
    vararg entityTypes: XdEntityType<out T>
) : XdEntityListener<T>, InitializingBean {

    @Autowired
    lateinit var eventsMultiplexer: IEventsMultiplexer

    private val entityTypes = entityTypes as Array<XdEntityType<T>>

    protected open fun added(added: T) {}
    override fun addedSync(added: T) {
        if (isCorrectStage()) {
            added(added)
        }
    }

    protected open fun removed(removed: T) {}
    override fun removedSync(removed: T) {
        if (isCorrectStage()) {
            removed(removed)
        }
    }

    protected open fun updated(old: T, current: T) {}
    override fun updatedSync(old: T, current: T) {
        if (isCorrectStage()) {
            updated(old, current)
        }
    }

    protected open fun isCorrectStage(): Boolean {
        // A closed range whose two ends are both RUNNING matches only RUNNING, so events in every
        // other state are dropped.
        return applicationStateHolder.get() in ApplicationState.RUNNING..ApplicationState.RUNNING
    }

    override fun afterPropertiesSet() {
        // toSet drops repeated types, so the listener is registered at most once per type.
        entityTypes.toSet().forEach { xdEntityType ->
            eventsMultiplexer.addListener(xdEntityType, this)
        }
    }

}
