/*
 * Adds values to a project custom field by dispatching on its subclass: bundle fields get elements
 * created by name, user fields get users found by login.
 */
package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser

fun XdProjectCustomField.addValues(values: Iterable<String>) {
    // Fields of any other type fall through with no effect.
    when (this) {
        is XdBundleProjectCustomField -> addValuesToBundleField(this, values)
        is XdUserProjectCustomField -> addValuesToUserField(this, values)
    }
}

private fun addValuesToUserField(receiver: XdUserProjectCustomField, values: Iterable<String>) {
    values.forEach {
        // An unknown login throws a localized IllegalArgumentException and stops the loop at that
        // entry.
        val user = XdUser.findUser(it) ?: throw IllegalArgumentException(localizer.localizedMsg("AddValuesExtension.There_is_no_user_with_login_{0}", it))
        receiver.bundle.individuals.add(user)
    }
}

private fun addValuesToBundleField(receiver: XdBundleProjectCustomField, values: Iterable<String>) {
    // Names that findElement already returns are skipped instead of created again.
    values.forEach { if (receiver.bundle.findElement(it) == null) receiver.bundle.createElement(it) }
}
