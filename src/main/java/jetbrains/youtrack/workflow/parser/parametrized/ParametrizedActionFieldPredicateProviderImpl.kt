/*
 * A named Spring component supplies a predicate that is true exactly when a parsed field node's
 * field is a ParametrizedActionField.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.parser.filter.ParametrizedActionFieldPredicateProvider
import org.springframework.stereotype.Component

@Component("parametrizedActionFieldPredicateProvider")
class ParametrizedActionFieldPredicateProviderImpl : ParametrizedActionFieldPredicateProvider {
    override fun getPredicate(): (BaseFieldNode<*>) -> Boolean = {
        it.field is ParametrizedActionField
    }
}
