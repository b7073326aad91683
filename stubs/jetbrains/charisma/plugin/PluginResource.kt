// Stand-in for the host product's sub-resources that modules add to REST entities, by path.
package jetbrains.charisma.plugin

import jetbrains.gap.resource.Entity

interface PluginResource<T : Entity> {
    val path: String
    operator fun invoke(item: T): Any
}
