// Stand-in for the host product's dates in commands: a date stands for a period that starts at its reference date.
package jetbrains.charisma.parser.date

import org.joda.time.DateTime

class DatePeriod(val referenceDate: DateTime)
