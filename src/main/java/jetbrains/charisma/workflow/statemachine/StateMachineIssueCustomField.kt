/*
 * Presents a single-value issue field driven by a state machine to the REST layer. It computes the
 * reachable events and the full transition list from the machine found for the issue's project and
 * field. Both lists come from read-only delegates, and their factories serve them as read-only
 * sub-resource sequences. The value is read straight from the wrapped source field, and any write
 * is rejected. A change arrives only through updateFrom, which records a move command and passes
 * the event key to the state machine.
 */
package jetbrains.charisma.workflow.statemachine

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.persistent.GapContext
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.error.BadEntityTypeException
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.tryGetId
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.StateMachineTimeEvent

import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/**
 * source is the wrapped field; its issue and project field go to the base class. value and
 * possibleEvents read through source, so a null source makes them throw.
 */
open class StateMachineIssueCustomField(
        @get:JsonIgnore
        val source: DatabaseSingleValueIssueCustomField<*>? = null
) : DatabaseSingleValueIssueCustomField<DatabaseEntity>(source?.issue, source?.projectCustomField) {


    open val hasStateMachine = true

    open val possibleEvents: List<Event> by readOnlyDelegate(this, PossibleEventsResourceFactory)
    {
        val stateMachine = StateMachine.getStateMachine(issue!!.project!!.xdEntity,
                projectCustomField.field!!.xdEntity)!!
        val context = EventContext(source!!.issue!!.xdEntity, stateMachine)
        // Each map value is a list of transitions. The first transition not triggered by time is
        // kept, and lists holding only time events are dropped, so [timer, A, B] yields only A.
        stateMachine.getTransitions(context).values.map { list ->
            list.firstOrNull { it.event !is StateMachineTimeEvent }
        }.filterNotNull()
                .map {
                    // The presentation is the target state's name; for a transition without a
                    // target, it is the name of the state currently loaded for the issue.
                    Event(it.event, it.target?.name ?: stateMachine.loadState(context)?.name)
                }
    }

    open val allTransitions: List<Transition> by readOnlyDelegate(this, AllTransitionsResourceFactory)
    {
        val stateMachine = StateMachine.getStateMachine(issue!!.project!!.xdEntity,
                projectCustomField.field!!.xdEntity)!!
       // Unlike possibleEvents, this walks every state instead of the issue's current context and
       // keeps each non-time transition, paired with the state that owns it.
       stateMachine.states.values.flatMap { state ->
            state.transitions.values.flatMap { list ->
                list.filter {
                    it.event !is StateMachineTimeEvent
                }.map { Transition(it, state) }
            }
        }
    }

    // the value always mirrors the source field; it may only change through state machine events
    override var value: DatabaseEntity? by nullableDelegate(this) {
        object : PropertyDelegate<StateMachineIssueCustomField, DatabaseEntity?>() {
            override fun getValue(thisRef: StateMachineIssueCustomField, property: KProperty<*>) = source!!.value
            override fun setValue(thisRef: StateMachineIssueCustomField, property: KProperty<*>, value: DatabaseEntity?) {
                // Any direct assignment fails with a bad-request error.
                throw LocalizedBadRequestException("StateMachineIssueCustomField.direct_update_of_state_machine_driven_field_forbidden")
            }
        }
    }

    open val event: Event?
        get() = null

    object PossibleEventsResourceFactory : ReadOnlyResourceFactory<StateMachineIssueCustomField, List<Event>> {


        override fun getSubResourceForEntity(parent: StateMachineIssueCustomField, property: KProperty1<StateMachineIssueCustomField, List<Event>>, filter: ((parent: StateMachineIssueCustomField, elements: Any?) -> Boolean)?): Any {
            return ReadOnlySequenceWithSubResources(parent, property)

        }
    }

    object AllTransitionsResourceFactory : ReadOnlyResourceFactory<StateMachineIssueCustomField, List<Transition>> {


        override fun getSubResourceForEntity(parent: StateMachineIssueCustomField, property: KProperty1<StateMachineIssueCustomField, List<Transition>>, filter: ((parent: StateMachineIssueCustomField, elements: Any?) -> Boolean)?): Any {
            return ReadOnlySequenceWithSubResources(parent, property)

        }
    }

    /**
     * Ignores every property of that except event; without an event, nothing changes.
     */
    override fun updateFrom(that: Entity) {
        val xdIssue = issue!!.xdEntity
        val prototype = projectCustomField.xdEntity.prototype
        val stateMachine = StateMachine.getStateMachine(xdIssue.project, prototype)!!
        if (that !is StateMachineIssueCustomField) {
            throw BadEntityTypeException(that.javaClass, StateMachineIssueCustomField::class.java,
                    "The API encountered an error when processing entity ${that.tryGetId()}, possibly because of a type mismatch.")
        }
        // provides checks whether the incoming entity set event; an event that is set but null
        // reaches event!! and throws.
        if (that.provides(StateMachineIssueCustomField::event)) {
            val event = that.event
            val eventKey = event!!.id
            // The command text joins the prototype's name and the event key with a space, and it
            // is recorded before the machine handles the event.
            GapContext.value.addMoveCommand(issue!!.entity, "${prototype.name} $eventKey")
            stateMachine.handle(eventKey, xdIssue)
        }
    }

    override val valueClass: Class<DatabaseEntity?>
        get() = throw UnsupportedOperationException()
}
