// Stand-in for the host product's base of entity listeners in the scripting module.
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import org.springframework.beans.factory.InitializingBean

/** Calls added, updated and removed after each flush, while the application is in the right stage */
abstract class BaseWorkflowEntityListener<T : XdEntity>(private val entityType: XdEntityType<T>) : XdEntityListener<T>, InitializingBean {
    open val isCorrectStage: Boolean get() = applicationStateHolder.get() == ApplicationState.RUNNING

    open fun added(added: T) {}
    open fun updated(old: T, current: T) {}
    open fun removed(removed: T) {}

    override fun addedSync(added: T) {
        if (isCorrectStage) added(added)
    }

    override fun updatedSync(old: T, current: T) {
        if (isCorrectStage) updated(old, current)
    }

    override fun removedSync(removed: T) {
        if (isCorrectStage) removed(removed)
    }

    override fun afterPropertiesSet() {
        transientEntityStore.eventsMultiplexer.addListener(entityType, this)
    }
}
