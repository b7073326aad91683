/*
 * Holds an event, an optional guard, an action and a target state; matches passes when no guard is
 * set or the guard accepts the context.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.scripts.model.Action

class Transition(
    val event: Event,
    val guard: Guard?,
    val action: Action?,
    val target: State?
) {
    fun matches(context: EventContext): Boolean {
        return guard?.guard(context) ?: true
    }
}
