/*
 * Spring bean that gives out workflow value resolver builders; each create call returns a new,
 * empty ValueResolverBuilderImpl, and entityType only fixes the type E.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.api.workflow.ValueResolverBuilder
import jetbrains.youtrack.api.workflow.ValueResolverBuilderFactory
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Service
import kotlin.reflect.KClass

@Service("valueResolverBuilderFactory")
class ValueResolverBuilderFactoryImpl : ValueResolverBuilderFactory {
    override fun <E : XdEntity> create(entityType: KClass<E>): ValueResolverBuilder<E> {
        return ValueResolverBuilderImpl<E>()
    }
}
