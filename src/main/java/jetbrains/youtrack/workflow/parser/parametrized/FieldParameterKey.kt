/*
 * Key for field parameters: it wraps the looked-up iterable so that each value found becomes a
 * FieldParametrizedActionValue, which adds a project permission check.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterableKey

class FieldParameterKey(lookupKey: PrefixIterableKey<*>) : ActionParameterKey<XdField>(lookupKey) {

    override fun wrap(iterable: PrefixIterable<*>): PrefixIterable<ParametrizedActionValue<XdField>> = object : ActionParameterIterable<XdField>(iterable as PrefixIterable<IFieldValue<XdField>>) {
        // Unlike the date key, no cast is needed here, since the wrapper accepts any
        // IFieldValue<XdField>.
        override fun wrap(value: IFieldValue<XdField>): ParametrizedActionValue<XdField> =
                FieldParametrizedActionValue(value)
    }

}
