// Stand-in for the host product's REST entities that are not stored: one object a request gives or gets.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity

abstract class SingletonEntity : Entity() {
    override var transport: MutableMap<String, Any?>? = null

    protected abstract fun isAccessible(): Boolean
}
