// Stand-in for the host product's current application state, set by the start.
package jetbrains.youtrack.config

import jetbrains.youtrack.api.application.ApplicationState

object applicationStateHolder {
    @Volatile
    private var state: ApplicationState? = null

    fun get(): ApplicationState? = state

    fun set(state: ApplicationState?) {
        this.state = state
    }
}
