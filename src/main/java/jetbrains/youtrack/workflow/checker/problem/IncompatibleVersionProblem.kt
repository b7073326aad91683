/*
 * Reports a global problem where the current version differs from the required one; both strings
 * appear in the message and the key.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer

class IncompatibleVersionProblem(val actual: String, val required: String) : ValidationProblem() {

    override val message: String
        get() = localizer.localizedMsg("IncompatibleVersionProblem.Current_version_is_{0}_while_required_is_{1}", actual, required)

    override val global: Boolean
        get() = true

    override val problemKey: String
        get() = "version_${actual}_vs_$required"
}
