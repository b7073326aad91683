// Stand-in for the host product's usages of custom fields: what modules report using a field before it is deleted.
package jetbrains.charisma.customfields.rest

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.gap.resource.Entity

abstract class CustomFieldUsage : Entity() {
    /** Stops the usage, when the field is deleted anyway */
    abstract fun remove()
}

/** A usage in one project: the project's field it uses */
abstract class CustomFieldUsageWithProjectField(val customField: CustomField? = null) : CustomFieldUsage() {
    abstract fun getProjectField(): ProjectCustomField?
}

interface CustomFieldUsagesAnalyzer {
    fun getUsages(field: XdCustomFieldPrototype): Collection<CustomFieldUsage>
}
