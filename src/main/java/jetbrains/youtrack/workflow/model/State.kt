/*
 * Models a node in a hierarchical state machine. Each state holds its transitions grouped by
 * event, optional enter and exit actions, and an optional super state. Finding a transition climbs
 * the super-state chain, while enterToState lets subclasses collect their enter actions. States
 * are compared by name alone.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.scripts.model.Action
import org.joda.time.DateTime
import org.joda.time.Period

abstract class State(val name: String, val superState: CompositeState?) {

  val transitions: LinkedHashMap<Event, MutableList<Transition>> = LinkedHashMap()
  var enter: Action? = null
  var exit: Action? = null

  /**
   * @return returns the first transition that can be fired starting from current state. It also tries to find transition in all super states.
   */
  internal fun findTransition(
      event: Event,
      context: EventContext,
      actions: MutableList<Action>
  ): Transition? {
    // The exit action is added before the lookup, so climbing to super states appends exits from
    // innermost to outermost, even when no transition matches.
    addAction(actions, exit)
    return transitions[event]?.firstOrNull { it.matches(context) }
        ?: superState?.findTransition(event, context, actions)
  }

  abstract fun enterToState(actions: MutableList<Action>): SimpleState

  fun addTransition(
      event: Event,
      guard: Guard?,
      action: Action?,
      target: State?
  ): Boolean {
    return transitions.getOrPut(event, { mutableListOf() }).add(
        Transition(
            event,
            guard,
            action,
            target
        )
    )
  }

  internal fun addAction(actions: MutableList<Action>, action: Action?): Boolean? {
    return action?.let { actions.add(it) }
  }

  fun createEvent(name: String): Event {
    return Event(name)
  }

  fun createTimeEvent(
      stateMachine: StateMachine,
      period: Long
  ): StateMachineTimeEvent {
    return StateMachineTimeEvent(
        stateMachine.name,
        stateMachine.fieldName,
        this.name,
        period
    )
  }

  fun createTimeEvent(stateMachine: StateMachine, period: Period): StateMachineTimeEvent {
    // The period is measured from now, so one month gives a different millisecond count depending
    // on the current month.
    return createTimeEvent(stateMachine, period.toDurationFrom(DateTime()).millis)
  }

  override fun toString() = name
  override fun hashCode() = name.hashCode()
  override fun equals(other: Any?) = (other as? State)?.name == this.name
}
