// Stand-in for the host product's configuration parameters: read from system properties.
package jetbrains.youtrack.core.configuration

class IntParameter(val name: String, private val default: () -> Int) {
    fun get(): Int = System.getProperty(name)?.toIntOrNull() ?: default()

    companion object {
        fun fromConfig(name: String, default: Int) = IntParameter(name) { default }
        fun fromConfig(name: String, default: () -> Int) = IntParameter(name, default)
    }
}
