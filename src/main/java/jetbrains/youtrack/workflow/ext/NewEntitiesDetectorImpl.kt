/*
 * Treats all drafts held by the current context as the new entities, and the bean is local-scoped.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.charisma.context.ContextProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.annotations.LocalScoped
import org.springframework.stereotype.Service

@Service("newEntitiesDetector")
@LocalScoped
class NewEntitiesDetectorImpl: NewEntitiesDetector {
    override fun getNewEntities(): Set<Entity> {
        return ContextProvider.getContext().allDrafts
    }

}
