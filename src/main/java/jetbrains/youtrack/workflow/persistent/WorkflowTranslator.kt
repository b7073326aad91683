/*
 * Acts as a translator that clears all loadedRulesLocal state on any locale switch, ignoring both
 * locales.
 */
package jetbrains.youtrack.workflow.persistent

import java.util.Locale
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.ITranslator
import org.springframework.stereotype.Service

@Service
open class WorkflowTranslator : ITranslator {
    override fun toLocale(fromLocale: Locale, toLocale: Locale) {
        (ServiceLocator.getBean("loadedRulesLocal") as LoadedRulesLocal).clearAll()
    }

    override fun getOrdinal() = 200
}
