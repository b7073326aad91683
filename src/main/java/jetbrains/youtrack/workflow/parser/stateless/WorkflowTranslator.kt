/*
 * Hooks the workflow event installers into locale switching: on each switch it looks up the
 * stateless and parametrized installers by bean name and has both update their event keys.
 */
package jetbrains.youtrack.workflow.parser.stateless

import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.workflow.parser.parametrized.ParametrizedEventInstaller
import org.springframework.stereotype.Service
import java.util.Locale

@Service
open class WorkflowTranslator : ITranslator {

    override fun getOrdinal(): Int = 200

    override fun toLocale(fromLocale: Locale, toLocale: Locale) {
        (ServiceLocator.getBean(BEAN_NAME) as StatelessEventInstaller).onLocaleChange(fromLocale, toLocale)
        // bean name is the simple class name with a lowercase first letter
        val name = ParametrizedEventInstaller::class.java.simpleName
        (ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as ParametrizedEventInstaller).onLocaleChange(fromLocale, toLocale)
    }
}
