/*
 * Base for global problems whose message is a localized key filled with fixed string parameters on
 * each read.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer

abstract class SimpleValidationProblem(private val messageKey: String, private vararg val messageParams: String) : ValidationProblem() {
    override val message: String get() = localizer.localizedMsg(messageKey, *messageParams)

    override val global: Boolean get() = true
}
