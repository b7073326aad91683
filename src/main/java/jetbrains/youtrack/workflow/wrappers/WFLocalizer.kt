/*
 * Looks up localized message text for workflow scripts, taking parameters as a Rhino array or a
 * list. Null parameters are removed first; if the lookup throws, the parameters are substituted
 * into the message id itself.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.mps.internationalization.runtime.Message
import jetbrains.youtrack.api.l10n.localizer
import mu.KLogging
import org.mozilla.javascript.NativeArray

class WFLocalizer {
    companion object : KLogging() {
        @JvmStatic
        fun localize(messageId: String, params: NativeArray): String = getMessage(messageId, params as List<Any?>)

        @JvmStatic
        fun getMessage(messageId: String, params: List<Any?>?): String {
            // Dropping nulls shifts later parameters: [a, null, b] becomes [a, b], so b fills the
            // second placeholder.
            val mpParams = (params ?: listOf()).filterNotNull().toTypedArray()
            try {
                return if (mpParams.isEmpty()) {
                    localizer.localizedMsg(messageId)
                } else {
                    localizer.localizedMsg(messageId, *mpParams)
                }
            } catch (e: Throwable) {
                logger.trace(e) { "Not found message with id $messageId"}
                return Message(messageId).substituteParams(*mpParams)
            }

        }
    }
}
