/*
 * Passes message text to the current Context's addMessage, attached to an issue entity. The
 * one-argument form takes that issue from the running script's EventContext; the show overloads
 * take it from the caller.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.context.Context
import jetbrains.charisma.context.ContextProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder

class Message {

    companion object {
        @JvmStatic
        fun message(message: String?) {
            // The scripting context holder must hold an EventContext, or this cast throws.
            ContextProvider.getContext<Context>().addMessage(message, (scriptingContextHolder.get() as EventContext).issue.entity)
        }

        @JvmStatic
        fun show(message: String?, issue: Entity?) {
            ContextProvider.getContext<Context>().addMessage(message, issue)
        }

        @JvmStatic
        fun show(message: String?, issue: EntityWrapper) {
            // Unwraps the wrapper so both show overloads reach addMessage with a raw entity.
            ContextProvider.getContext<Context>().addMessage(message, issue.entity)
        }
    }
}
