/*
 * Exposes a workflow transition leaving a given state as an entity that carries an event name, a
 * source state name and a target state name. The wrapped workflow objects are kept out of JSON
 * output.
 */
package jetbrains.charisma.workflow.statemachine

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.workflow.model.State

/**
 * Both arguments must be given, because the initializers below dereference them with !! and throw
 * NullPointerException on null.
 */
open public class Transition(
        @field:JsonIgnore private val workFlowTransition: jetbrains.youtrack.workflow.model.Transition? = null,
        @field:JsonIgnore private val sourceState: State? = null
) : Entity() {
    public val name: String = workFlowTransition!!.event.key
    public val source: String = sourceState!!.name
    /**
     * A transition with no target stays in its source state, so the source name is used.
     */
    public val target: String = (workFlowTransition!!.target ?: sourceState!!).name

    protected open fun isAccessible(): Boolean {
        return true
    }

    /**
     * Joins source, event key and target with hyphens, for example "Open-start-Fixed".
     */
    fun getId(): String = "${sourceState!!.name}-${workFlowTransition!!.event.key}-${(workFlowTransition.target ?: sourceState).name}"
}
