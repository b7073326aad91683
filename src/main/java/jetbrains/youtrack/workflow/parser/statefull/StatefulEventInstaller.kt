/*
 * Feeds the EventInstaller base, which is keyed by StatefulEventTreeKey and typed to StateMachine.
 * The installer supplies each rule's events and wraps every event in a StatefulEventFieldValue at
 * the given matching start.
 */
package jetbrains.youtrack.workflow.parser.statefull

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.parser.EventInstaller
import jetbrains.youtrack.workflow.parser.StatefulEventTreeKey
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class StatefulEventInstaller(@Autowired eventTreeKey: StatefulEventTreeKey) :
    EventInstaller<StateMachine>(eventTreeKey,
        "StatefulEventInstaller",
        StateMachine::class) {

    override fun getEvents(rule: StateMachine): Iterable<Event> {
        // Only the map's values are used; the keys are not passed on.
        return rule.events.values
    }

    override fun createFieldValue(entity: Event, matchingStart: Int): StatefulEventFieldValue {
        return StatefulEventFieldValue(entity, matchingStart)
    }
}
