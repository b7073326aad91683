/*
 * Key for date parameters: it wraps the looked-up iterable so that each value found becomes a
 * DateParametrizedActionValue instead of the default wrapper.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import jetbrains.charisma.customfields.simple.date.DatePeriodFieldValue
import jetbrains.charisma.parser.date.DatePeriod
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterableKey

class DateParameterKey(lookupKey: PrefixIterableKey<*>) : ActionParameterKey<DatePeriod>(lookupKey) {

    override fun wrap(iterable: PrefixIterable<*>): ActionParameterIterable<DatePeriod> =
            object : ActionParameterIterable<DatePeriod>(iterable as PrefixIterable<IFieldValue<DatePeriod>>) {
                // The cast requires each non-null value from the source to be a
                // DatePeriodFieldValue, and any other type throws ClassCastException.
                override fun wrap(value: IFieldValue<DatePeriod>): ParametrizedActionValue<DatePeriod> = DateParametrizedActionValue(value as DatePeriodFieldValue<DatePeriod>)
            }
}
