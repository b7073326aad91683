package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.scripts.model.Action

/**
 * [SimpleState] isn't a composite state while some transition may go from it
 */
class SimpleState(name: String, superState: CompositeState) : State(name, superState) {
  /**
   * A simple state is where entering ends: it queues only its own enter action and returns itself.
   */
  override fun enterToState(actions: MutableList<Action>): SimpleState {
    addAction(actions, enter)
    return this
  }
}
