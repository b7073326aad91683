// Stand-in for the host product's provider of script sources by package and name.
package jetbrains.youtrack.scripts.restricted

import jetbrains.youtrack.core.app.XdPlugin
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

interface ScriptSourceProvider {
    fun getSource(packageName: String, name: String): String?

    companion object {
        val NONE = object : ScriptSourceProvider {
            override fun getSource(packageName: String, name: String): String? = null
        }
    }
}

/** Sources of the entries of the stored apps */
@Component
class PluginScriptSourceProvider : ScriptSourceProvider {
    override fun getSource(packageName: String, name: String) =
        XdPlugin.find(packageName)?.entries?.toList()?.firstOrNull { it.name == name.removeSuffix(".js") }?.script
}
