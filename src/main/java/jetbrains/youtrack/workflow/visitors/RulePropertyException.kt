/*
 * Reports a workflow rule property that is missing or has the wrong type. When the empty value is
 * set, the message says the property is null or undefined; otherwise it names the expected JS
 * type.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.api.l10n.localizer

class RulePropertyException(
    val property: String, val jsType: String,
    val javaTypes: Array<Class<*>>, val actualClass: Class<*>?, val empty: EmptyValue?
) : RuntimeException() {
    override fun getLocalizedMessage(): String {
        // If the null or undefined message cannot be localized, the type message is used instead,
        // so a message is still produced.
        return empty?.let {
            localizer.localizedMsg("RulePropertyException.Rule_s_{0}_is_{1}", property, it.value)
                ?: localizer.localizedMsg(
                    "RulePropertyException.Rule_s_{0}_property_should_be_of_type{1}",
                    property,
                    jsType
                )
        } ?: localizer.localizedMsg(
            "RulePropertyException.Rule_s_{0}_property_should_be_of_type{1}",
            property,
            jsType
        )
    }
}
