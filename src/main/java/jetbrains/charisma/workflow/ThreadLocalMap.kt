/*
 * Per-thread string map that gives each thread its own HashMap, created empty on first access.
 */
package jetbrains.charisma.workflow

internal class ThreadLocalMap() : ThreadLocal<HashMap<String, String>>() {
    override fun initialValue() = HashMap<String, String>()
}
