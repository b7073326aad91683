/*
 * Wraps an optional workflow event and a display string as a REST entity; its id is the wrapped
 * event's key.
 */
package jetbrains.charisma.workflow.statemachine

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity

open class Event(
        @get:JsonIgnore
        val workFlowEvent: jetbrains.youtrack.workflow.model.Event? = null,
        open val presentation: String? = null
) : Entity() {

    open val id: String
        get() = workFlowEvent!!.key

    protected open val isAccessible: Boolean
        get() = true

}
