// Stand-in for the host product's trees of simple values of custom fields in commands: integers and dates.
package jetbrains.charisma.customfields.parser

import jetbrains.charisma.customfields.simple.date.DatePeriodFieldValue
import jetbrains.charisma.parser.ParsedValueTreeKey
import jetbrains.charisma.parser.ValueTreeKey
import jetbrains.charisma.parser.date.DatePeriod
import jetbrains.youtrack.api.parser.IFieldValue
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

/** Dates parsed from the text */
class DateTreeKey(private val parse: (String) -> DateTime?) : ValueTreeKey<DatePeriod>() {
    override fun find(text: String): List<IFieldValue<DatePeriod>> =
        listOfNotNull(runCatching { parse(text) }.getOrNull()?.let { DatePeriodFieldValue(DatePeriod(it), text) })
}

/** `2024-05-01T10:30` */
val dateTimeTreeKey = DateTreeKey { DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm").parseDateTime(it) }

/** A day, `2024-05-01`, from its start */
val datePeriodTreeKey = DateTreeKey { DateTimeFormat.forPattern("yyyy-MM-dd").parseDateTime(it) }

/** `yesterday`, `today`, `tomorrow`, from the start of the day */
val relativeDateTreeKey = DateTreeKey { text ->
    listOf("yesterday", "today", "tomorrow").indexOf(text.lowercase()).takeIf { it >= 0 }?.let { LocalDate.now().plusDays(it - 1).toDateTimeAtStartOfDay() }
}

val integerTreeKey = ParsedValueTreeKey("integer") { it.toIntOrNull() }
