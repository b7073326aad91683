/*
 * Key that finds a source iterable through lookupKey and wraps it as action parameters, with an
 * unchecked cast of the source to IFieldValue<T>.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterableKey

open class ActionParameterKey<T>(override val lookupKey: PrefixIterableKey<*>) : PrefixIterableKey<ParametrizedActionValue<T>> {

    override fun wrap(iterable: PrefixIterable<*>): PrefixIterable<ParametrizedActionValue<T>> = ActionParameterIterable(iterable as PrefixIterable<IFieldValue<T>>)

}
