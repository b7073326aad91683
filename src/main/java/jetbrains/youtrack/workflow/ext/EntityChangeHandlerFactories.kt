/*
 * Collects the change handlers for an entity by asking every injected ChangeHandlersFactory and
 * concatenating their results in factory order.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.workflow.configuration.ChangeHandlersFactory
import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import kotlinx.dnq.XdEntity
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("entityChangeHandlerFactories")
class EntityChangeHandlerFactories {
    @Autowired
    lateinit var factories: List<ChangeHandlersFactory>

    fun getHandlersForEntity(entity: XdEntity): List<EntityChangeHandler<*>> {
        // Factories that return an empty list for the entity add nothing.
        return factories.flatMap {
            it.create(entity)
        }
    }

}
