/*
 * A Rule that holds only a fully qualified name; both event methods are typed Nothing, so calling
 * either throws instead of returning.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.Rule

open class NotARule(override val fqName: String) : Rule(fqName) {

    override fun handle(event: Event, context: EventContext): Nothing {
        TODO()
    }

    override fun canHandleEvent(event: Event, context: EventContext): Nothing {
        TODO()
    }
}
