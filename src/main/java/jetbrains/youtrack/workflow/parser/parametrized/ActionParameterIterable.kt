/*
 * Adapts a prefix-searchable source of field values into parametrized action values. Moves go
 * straight to the source iterator, and results drop entries with a null fieldValue before being
 * wrapped by wrap, which subclasses override.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterator

open class ActionParameterIterable<T>(private val source: PrefixIterable<IFieldValue<T>>) : PrefixIterable<ParametrizedActionValue<T>> {

    override fun getNodesCount() = source.getNodesCount()

    override fun prefixIterator() = object : PrefixIterator<ParametrizedActionValue<T>> {
        val sourceIt = source.prefixIterator()
        override fun move(step: CharIterable) = sourceIt.move(step)
        // The source is asked with no predicate because the caller's predicate must match the
        // wrapped values, and a null predicate keeps everything.
        override fun getValues(predicate: IPredicate?) =
            sourceIt.getValues(null).filter { it.fieldValue != null }.map(::wrap).filter { predicate?.matches(it) ?: true }

        override fun getDescendantValues(predicate: IPredicate?) =
            sourceIt.getDescendantValues(null).filter { it.fieldValue != null }.map(::wrap).filter { predicate?.matches(it) ?: true }
    }

    open fun wrap(value: IFieldValue<T>) = ParametrizedActionValue(value)

}
