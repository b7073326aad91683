/*
 * Decides whether a rule should handle an event while the event context is installed as the
 * current scripting context. A secured target entity always yields false and is logged at trace
 * level.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.scripts.access.isSecuredEntity
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder

internal class RuleCanHandleEventClosure(val context: EventContext,
                                         val rule: Rule,
                                         val event: Event) : () -> Boolean {
    override fun invoke(): Boolean {
        scriptingContextHolder.set(context)
        try {
            return context.target.entity.isSecuredEntity.let { entityIsSecured ->
                if (entityIsSecured) {
                    rule.logger.trace { "[${rule.fqName}] won't handle [$event] due to the secured context [$context]" }
                }
                // canReallyHandleEvent runs before the secured check, so it is still evaluated for
                // secured entities even though the result is then false.
                rule.canReallyHandleEvent(event, context) && !entityIsSecured
            }
        } finally {
            // Runs even if the check throws, so the context does not stay in the holder after this
            // call.
            scriptingContextHolder.remove()
        }
    }
}
