// Stand-in for the host product's search contexts: whom a search runs for.
package jetbrains.youtrack.context

import jetbrains.youtrack.core.persistent.user.XdUser

class SearchContext(val user: XdUser)

object contextFactory {
    fun createSearchContext(user: XdUser) = SearchContext(user)

    fun createCommandContext(user: XdUser) = CommandContext(user)
}
