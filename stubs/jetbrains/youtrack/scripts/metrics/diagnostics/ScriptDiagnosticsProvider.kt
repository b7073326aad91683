// Stand-in for the host product's script diagnostics extension point.
package jetbrains.youtrack.scripts.metrics.diagnostics

interface ScriptDiagnosticsProvider {
    val name: String
    val priority: Int
    fun printDiagnostics(): List<String>
}
