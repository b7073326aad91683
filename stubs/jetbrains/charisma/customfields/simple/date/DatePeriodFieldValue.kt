// Stand-in for the host product's date values in commands.
package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.parser.filter.EntityFieldValue

class DatePeriodFieldValue<T>(value: T, name: String) : EntityFieldValue<T>(value, name, "date", 0)
