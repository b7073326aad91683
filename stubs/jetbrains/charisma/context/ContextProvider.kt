// Stand-in for the host product's per-request context: messages for the user, drafts being created,
// and the state-machine transitions a request selected.
package jetbrains.charisma.context

import jetbrains.exodus.entitystore.Entity

open class Context {
    val messages = mutableListOf<Pair<String?, Entity?>>()
    val allDrafts = mutableSetOf<Entity>()
    val selectedTransitions = mutableListOf<Pair<String, Entity>>()

    fun addMessage(message: String?, entity: Entity?) {
        messages += message to entity
    }

    fun isNewDraft(entity: Entity) = entity in allDrafts

    fun addSelectedTransition(eventName: String, issue: Entity) {
        selectedTransitions += eventName to issue
    }
}

object ContextProvider {
    private val current = ThreadLocal.withInitial { Context() }

    @get:JvmName("contextValue")
    val context: Context get() = current.get()

    fun getContext(): Context = current.get()

    /** Starts a fresh context for the thread, for instance for a new request */
    fun reset(): Context = Context().also { current.set(it) }
}
