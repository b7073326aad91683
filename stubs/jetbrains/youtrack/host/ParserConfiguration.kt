// Stand-in for the host product's configuration of commands and actions: the trees of values the module's files
// look up as beans, and the installation of prefix trees at start.
package jetbrains.youtrack.host

import jetbrains.charisma.customfields.complex.build.BuildTreeKey
import jetbrains.charisma.customfields.complex.enumeration.EnumTreeKey
import jetbrains.charisma.customfields.complex.ownedField.OwnedFieldTreeKey
import jetbrains.charisma.customfields.complex.state.parser.StateTreeKey
import jetbrains.charisma.customfields.complex.version.VersionTreeKey
import jetbrains.charisma.customfields.simple.floatType.FloatTreeKey
import jetbrains.charisma.customfields.simple.string.StringTreeKey
import jetbrains.charisma.keyword.issue.IssueIdTreeKey
import jetbrains.charisma.parser.CategoryTreeKey
import jetbrains.charisma.parser.PeriodTreeKey
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.stereotype.Component

@Configuration
open class ParserConfiguration {
    @Bean open fun stringTreeKey() = StringTreeKey()
    @Bean open fun floatTreeKey() = FloatTreeKey()
    @Bean open fun issueIdTreeKey() = IssueIdTreeKey()
    @Bean open fun stateTreeKey() = StateTreeKey()
    @Bean open fun versionTreeKey() = VersionTreeKey()
    @Bean open fun ownedFieldTreeKey() = OwnedFieldTreeKey()
    @Bean open fun enumTreeKey() = EnumTreeKey()
    @Bean open fun buildTreeKey() = BuildTreeKey()
    @Bean open fun periodTreeKey() = PeriodTreeKey()
    @Bean open fun categoryTreeKey() = CategoryTreeKey()
}

/** Fills the prefix trees when the application starts */
@Component
class PrefixTreesInstallation : AppLifecycleListener {
    @Autowired(required = false)
    var installers: List<IPrefixTreeInstaller> = emptyList()

    override fun start() = installers.forEach { it.install() }
}
