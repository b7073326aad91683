/*
 * Models a nested state that holds named sub-states, looked up or created along a name path. It is
 * entered by adding its enter action and then descending into its first simple sub-state added
 * directly.
 */
package jetbrains.youtrack.workflow.model

import java.util.HashMap

import jetbrains.youtrack.scripts.model.Action

class CompositeState(name: String, superState: CompositeState?) : State(name, superState) {

    internal lateinit var initialState: SimpleState

    /**
     * Walks path from index, where inner names must be composite states and the last a simple one,
     * or the cast throws. With create, missing states are added, so (true, 0, "a", "b") adds
     * composite a holding simple b.
     */
    fun getState(create: Boolean, index: Int, vararg path: String): SimpleState? {
        val stateName = path[index]
        val state = states[stateName]
        return if (index < path.size - 1) {
            val newState = if (create && state == null) addState(CompositeState(stateName, this)) else state as CompositeState?
            newState?.getState(create, index + 1, *path)
        } else {
            if (create && state == null) addState(SimpleState(stateName, this)) else state as SimpleState?
        }
    }

    override fun enterToState(actions: MutableList<Action>) =
        this.also { addAction(actions, enter) }.let {
            // Only set when a simple state is added directly, so a state holding only composite
            // sub-states throws here.
            if (this::initialState.isInitialized) initialState.enterToState(actions) else {
                throw IllegalStateException("Composite state has no sub-states")
            }
        }

    private val states = HashMap<String, State>(2)

    private fun <T : State> addState(state: T) = state.also {
        if (!this::initialState.isInitialized && state is SimpleState) {
            initialState = state
        }
        states[state.name] = state
    }
}
