// Stand-in for the host product's conversion of a date field into a date-and-time field.
package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype

class DateToDateTimeConverter {
    /** Both types store their values as milliseconds, so the values stay as they are */
    fun convert(field: XdCustomFieldPrototype) {
        field.typeName = "dateTime"
    }
}
