/*
 * Registers stateless workflow actions as parseable command events and keeps their keys in step
 * with the interface language. Each event becomes a StatelessEventFieldValue. On a locale change,
 * rules attached to any project are scanned once. Those whose action key differs from the old
 * locale's key are removed under the old key and added again.
 */
package jetbrains.youtrack.workflow.parser.stateless

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.workflow.model.ActionEvent
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StatelessActionRule
import jetbrains.youtrack.workflow.parser.EventInstaller
import jetbrains.youtrack.workflow.parser.StatelessEventTreeKey
import jetbrains.youtrack.workflow.persistent.getAttachedApplicableActionRules
import kotlinx.dnq.query.asSequence
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import java.util.Locale

@Component(BEAN_NAME)
@LocalScoped
open class StatelessEventInstaller(@Autowired eventTreeKey: StatelessEventTreeKey) : EventInstaller<StatelessActionRule>(eventTreeKey, "StatelessEventInstaller", StatelessActionRule::class) {
    /**
     * Rules with a user input declaration yield no event, so they never enter the stateless tree.
     */
    override fun getEvents(rule: StatelessActionRule) =
            if (rule.userInputDeclaration == null) listOf(rule.event)
            else emptyList<Event>()

    override fun createFieldValue(entity: Event, matchingStart: Int): StatelessEventFieldValue {
        return StatelessEventFieldValue(entity, matchingStart)
    }

    fun onLocaleChange(fromLocale: Locale, toLocale: Locale) {
        XdProject.all().asSequence().flatMap { project -> project.getAttachedApplicableActionRules() }
                .distinct()
                .filter {
                    (getEvents(it).firstOrNull() as? ActionEvent)
                            .let { event -> event != null && event.key != event.getKeyInLocale(fromLocale) }
                }
                .forEach {
                    // Removal looks up the entry by its old-locale key before the event is added
                    // back.
                    removeEvent((it.event as ActionEvent).getKeyInLocale(fromLocale), it)
                    addEvent(it.event, it)
                }
    }
}

/**
 * Name under which the installer bean is registered and later looked up by WorkflowTranslator.
 */
internal const val BEAN_NAME = "localActionsInstaller"
