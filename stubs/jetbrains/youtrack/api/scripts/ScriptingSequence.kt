// Stand-in for the host product's collections handed to scripts: entities or values in order.
package jetbrains.youtrack.api.scripts

open class ScriptingSequence(items: List<Any?>) : List<Any?> by items
