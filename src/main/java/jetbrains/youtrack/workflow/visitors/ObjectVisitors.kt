/*
 * Holds the registry that maps each key to exactly one visitor. setVisitors fills it, and get
 * serves the context's lookups.
 */
package jetbrains.youtrack.workflow.visitors

class ObjectVisitors {
    private val visitors = mutableMapOf<String, ObjectVisitor<Any, Any>>()

    @Suppress("UNCHECKED_CAST")
    fun setVisitors(visitors: List<ObjectVisitor<out Any, Any>>) {
        for (v in visitors) {
            for (key in v.keys) {
                // A second visitor claiming a registered key stops registration, and the keys
                // added before that stay in place.
                val existing = this.visitors.get(key)
                if (existing == null) {
                    this.visitors.put(key, v as ObjectVisitor<Any, Any>)
                } else {
                    throw IllegalArgumentException("Visitors of class ${existing.javaClass.name} and ${v.javaClass.name} declare the same key: $key")
                }
            }
        }
    }

    fun get(key: String): ObjectVisitor<Any, Any> =
            this.visitors.get(key) ?: throw IllegalArgumentException("No visitor registered under key $key")
}
