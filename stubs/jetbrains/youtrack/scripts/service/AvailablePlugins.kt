// Stand-in for the host product's lookup of the apps a user may see, by filter.
package jetbrains.youtrack.scripts.service

import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

class PluginsFilter(
    val name: String? = null,
    val languages: List<XdPackageLanguage> = emptyList(),
    val isCustom: Boolean? = null,
    val showAsApp: Boolean? = null,
    val isDebugModeOn: Boolean = false
) {
    var fromMarketplace: Boolean = false
    var withScriptingApi: Boolean = false

    fun matches(plugin: XdPlugin) = (name == null || plugin.name.contains(name, ignoreCase = true)) &&
        (languages.isEmpty() || plugin.language in languages) &&
        (isCustom == null || plugin.isCustom == isCustom) &&
        (showAsApp == null || plugin.showAsApp == showAsApp)
}

@Component
class AvailablePluginsProvider {
    fun getAvailablePlugins(filter: PluginsFilter): Sequence<XdPlugin> = getAvailablePlugins(XdPlugin.all(), filter)

    fun getAvailablePlugins(plugins: XdQuery<XdPlugin>, filter: PluginsFilter): Sequence<XdPlugin> =
        plugins.asSequence().filter { filter.matches(it) }.sortedBy { it.name }
}

val availablePluginsProvider: AvailablePluginsProvider get() = ServiceLocator.getBean("availablePluginsProvider") as AvailablePluginsProvider
