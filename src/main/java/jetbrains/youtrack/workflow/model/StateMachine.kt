/*
 * StateMachine keeps the state of an issue in one of its custom fields and moves that state when
 * events arrive. Each state name maps to a SimpleState. A transition runs the transition's action
 * and the entry actions, schedules the time events of the new state, and then writes the new
 * state's name back to the field. When a type field is set, child machines keyed by the type value
 * take over for issues of that type. The companion finds machines through the project's
 * field-to-machine map, and the private EventContext extensions at the end read and write the
 * field values.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.plugin.hasChanges
import jetbrains.charisma.installation.localizationService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.youtrack.api.workflow.exceptions.UnknownFieldException
import jetbrains.youtrack.workflow.persistent.getFieldToApplicableStateMachine
import jetbrains.youtrack.workflow.persistent.loadedRulesLocal
import jetbrains.youtrack.workflow.scheduled.scheduledEventsQueue
import kotlinx.dnq.toXd

class StateMachine : Rule {
    /**
     * Keyed by the last path element given to getState with create set, so two leaves with the
     * same name in different composite states overwrite each other here.
     */
    val states = hashMapOf<String, SimpleState>()
    private var rootState: CompositeState
    lateinit var fieldName: String

    var typeFieldName: String? = null

    /**
     * Keyed by the raw (non-localized) value of the type field, and looked up with the value that
     * getRawType returns.
     */
    val childMachines = hashMapOf<String, StateMachine>()

    val typeFieldValues: Iterable<String>
        get() = childMachines.keys

    /**
     * Collects the events of every transition from this machine's states and its child machines'
     * states, leaving out TimeEvent. associateBy keeps the last event for each name when names
     * repeat.
     */
    val events: Map<String, Event>
        get() =
            (states
                .values +
                    childMachines
                        .flatMap { it.value.states.values })
                .flatMap {
                    it
                        .transitions
                        .values
                        .flatMap {
                            it
                                .map {
                                    it.event
                                }
                                .filter { it !is TimeEvent }
                        }
                }
                .associateBy { it.name }

    val initialState: SimpleState
        get() = rootState.initialState

    override fun doHandle(event: Event, context: EventContext): Boolean {
        logger.debug { "[$fqName] handle [$event] in context [$context]" }
        return withLogging(StateMachineHandleClosure2(this, context, event))
    }

    /**
     * A missing key, including a null type, falls back to this machine. For example, childMachines
     * has "Bug": the type "Bug" picks the child, and "Task" or null picks this machine.
     */
    internal fun getEffectiveMachine(rawType: String?) = childMachines[rawType] ?: this

    private fun getEffectiveMachine(context: EventContext) = getEffectiveMachine(getRawType(context))

    /**
     * True only when a type field is configured, its prototype exists, and the issue has changes
     * in that field. A missing prototype is logged as an error and counts as no change.
     */
    internal fun isRelevantTypeChangeEvent(context: EventContext): Boolean {
        val tfn = typeFieldName
        return when {
            tfn != null -> {
                val typeFieldPrototype = XdCustomFieldPrototype.findPrototype(tfn)
                when {
                    typeFieldPrototype == null -> {
                        logger.error { "Can not find prototype for field $tfn used by [$fqName] as type field" }
                        false
                    }
                    !((context.target as XdIssue) hasChanges typeFieldPrototype) -> {
                        logger.trace { "[$fqName] did not detect any changes in $tfn field" }
                        false
                    }
                    else -> true
                }
            }
            else -> {
                logger.trace { "[$fqName] is not a per-type state machine" }
                false
            }
        }
    }

    /**
     * The start state is the initial state when the event is TO_INITIAL, or when no state is
     * stored and the field is empty. A raw value that names no known state gives a null start
     * state, so nothing is run or saved. Time events are planned only for issues that are neither
     * draft nor deleted, and only when the issue had no stored state, is new, or changed state.
     */
    internal fun doHandle(event: Event, context: EventContext, rawState: String?) {
        logger.debug { "[$fqName] doHandle [$event] in context [$context]" }
        val originalState = loadState(context)
        var fromState =
                if (Event.TO_INITIAL == event || originalState == null && rawState == null) {
                    val toInitialState = transitToInitial(context)
                    logger.debug("Transit to initial [$toInitialState]")
                    toInitialState
                } else {
                    originalState
                }
        if (null != fromState) {
            val toState = transit(fromState, event, context)
            if (fromState != toState) {
                logger.debug("Transit from [$fromState] to [$toState]")
            }
            val issue = context.target as XdIssue
            if (!issue.isDraft && !issue.deleted) {
                if (originalState == null || issue.isNew || fromState != toState) {
                    planTimeEvents(toState, context)
                }
            } else {
                logger.trace("Skip time events planning for draft or deleted")
            }
            // The state is written even when it did not change.
            saveState(context, toState)
        }
    }

    fun handle(event: String, issue: XdIssue) {
        handleEvent(issue.entity, this, Event(event))
    }

    fun handle(event: Event, issue: XdIssue) {
        handleEvent(issue.entity, this, event)
    }

    /**
     * Entry actions are gathered while the composite root descends to a stable state, and they run
     * only after that state is resolved.
     */
    private fun transitToInitial(context: EventContext): SimpleState {
        val actions = arrayListOf<Action>()
        val stableState = rootState.enterToState(actions)
        actions.forEach { it.action(context) }
        return stableState
    }


    private fun transit(simpleState: SimpleState, event: Event, context: EventContext): SimpleState {
        val actions = arrayListOf<Action>()
        // findTransition may already put actions into the list. With no matching transition the
        // state stays the same and none of those actions run.
        val transition = simpleState.findTransition(event, context, actions) ?: return simpleState
        val target = transition.target
        // a transition without target only runs its action and keeps the state
        if (target == null) {
            transition.action?.action(context)
            return simpleState
        }
        // The transition's action is added before the target's entry actions are gathered, so the
        // whole list runs in that order afterwards.
        target.addAction(actions, transition.action)
        val state = target.enterToState(actions)
        actions.forEach { it.action(context) }
        return state
    }

    private fun planTimeEvents(simpleState: SimpleState, context: EventContext) {
        logger.trace(StateMachinePlanTimeEventsClosure(simpleState))
        // Only transition keys of type StateMachineTimeEvent are scheduled, each due at the
        // current time in milliseconds plus its period. For example, a period of 60000 fires one
        // minute from now.
        val addedEvents = simpleState.transitions.keys.filterIsInstance<StateMachineTimeEvent>()
            .map {
                logger.debug("Schedule time event [${it.name}]")
                scheduledEventsQueue.add(context.target as XdIssue, "stateMachine", System.currentTimeMillis() + it.period, it)
            }
        logger.trace(StateMachinePlanTimeEventsClosure2(addedEvents, simpleState))
        logger.trace(StateMachinePlanTimeEventsClosure3)

        transactional(StateMachinePlanTimeEventsClosure4(this, context, addedEvents))
    }

    /**
     * False when the current state cannot be loaded from the field.
     */
    override fun canReallyHandleEvent(event: Event, context: EventContext) =
            loadState(context)?.transitions?.containsKey(event) ?: false

    /**
     * Checks the initial state of this machine together with every state of every child machine.
     */
    fun canHandleEventFromInitialState(event: Event) =
            (childMachines.flatMap { it.value.states.values } + listOf(initialState)).any {
                it.transitions.containsKey(event)
            }

    fun loadState(context: EventContext): SimpleState? {
        val effectiveMachine = getEffectiveMachine(context)
        // Tries the raw value first and then the localized name, both in the machine picked by the
        // issue's type.
        return effectiveMachine.states[getRawState(context)] ?: effectiveMachine.states[getLocalizedState(context)]
    }

    private fun getLocalizedState(context: EventContext): String? {
        return context.getString(fieldName)
    }

    fun getLocalizedState(issue: Entity): String? {
        // The context is built with this machine, but the localized value is read through the
        // machine picked by the issue's type.
        val context = EventContext(issue.toXd<XdIssue>(), this)
        return getEffectiveMachine(context).getLocalizedState(context)
    }

    internal fun getRawState(context: EventContext): String? {
        return context.getNonLocalizedString(fieldName)
    }

    /**
     * Null when the machine is not per-type.
     */
    internal fun getRawType(context: EventContext) = typeFieldName?.let { context.getNonLocalizedString(it) }

    private fun saveState(context: EventContext, state: SimpleState) {
        context.setString(fieldName, state.name)
    }

    constructor(name: String, fieldName: String) : super(name) {
        this.fieldName = fieldName
        rootState = CompositeState("<root>", null)
    }

    /**
     * fieldName stays unset here. Reading it before it is assigned throws, because it is lateinit.
     */
    constructor(name: String) : super(name) {
        rootState = CompositeState("<root>", null)
    }

    fun getState(create: Boolean, vararg path: String): SimpleState? {
        return rootState.getState(create, 0, *path)?.apply {
            if (create) {
                states[path[path.size - 1]] = this
            }
        }
    }

    /**
     * Throws NullPointerException if the root returns no state.
     */
    fun getOrCreateState(vararg path: String) = getState(true, *path)!!


    fun getTransitions(ctx: EventContext): Map<Event, List<Transition>> =
            loadState(ctx)?.transitions ?: emptyMap<Event, List<Transition>>()

    fun getTransitions(issue: XdIssue) = getTransitions(EventContext(issue, this))

    companion object {
        fun handleEvent(issue: Entity, stateMachine: StateMachine, event: Event) {
            StateMachineCompanionHandleEventClosure(issue, stateMachine, event)()
        }

        fun handleEvent(issue: Entity, stateMachines: Iterable<StateMachine>, event: Event) {
            StateMachineCompanionHandleEventClosure2(issue, stateMachines, event)()
        }

        fun getStateMachineFieldsMap(project: XdProject): Map<String, StateMachine> {

            return loadedRulesLocal
                    .getFieldToApplicableStateMachine(project)
        }

        // A null or empty name gives null. Other names are lowercased before the lookup.
        fun getStateMachine(project: XdProject, name: String?): StateMachine? =
                if (!name.isNullOrEmpty()) {
                    getStateMachineFieldsMap(project)[name.toLowerCase()]
                } else {
                    null
                }

        // The localized name is tried first only when the server locale is not the default and a
        // localized name exists. The plain prototype name is used otherwise, or when the first
        // lookup finds nothing.
        fun getStateMachine(project: XdProject, prototype: XdCustomFieldPrototype): StateMachine? =
                (if (!localizationService.isDefaultLocale(localizationService.serverLocale) && prototype.localizedName != null) {
                    getStateMachine(
                            project,
                            prototype.localizedName
                    )
                } else {
                    null
                }) ?: getStateMachine(
                        project,
                        prototype.name
                )

        fun getStateMachine(pcf: XdProjectCustomField) = getStateMachine(pcf.project, pcf.prototype)

        // Returns the first machine, in the map's iteration order, that reports it can handle the
        // event for this issue.
        fun getStateMachine(issue: XdIssue, event: Event): StateMachine? {
            return getStateMachineFieldsMap(issue.project).values.firstOrNull {
                it.canHandleEvent(
                        event,
                        EventContext(issue, it)
                )
            }
        }

        // Compares a machine's type field name, ignoring case, with both the prototype's name and
        // its presentation.
        fun getDependantStateMachines(projectCustomField: XdProjectCustomField): Collection<StateMachine> {
            val names =
                    hashSetOf(projectCustomField.prototype.name.toLowerCase(), projectCustomField.prototype.presentation.toLowerCase())

            return getStateMachineFieldsMap(projectCustomField.project)
                    .values
                    .filter {
                        it.typeFieldName != null &&
                                names.contains(it.typeFieldName?.toLowerCase())
                    }
        }
    }

}

// The state machine's and the type's fields of the context's issue, by the names of their values
private fun EventContext.fieldValue(field: String): XdField? {
    // Throws UnknownFieldException when the project has no such field. Returns null when the
    // stored value is not an XdField.
    getProjectCustomField(project, field) ?: throw UnknownFieldException(field, target.entity.type)
    return targetWrapper.get(field) as? XdField
}

/**
 * Prefers the localized name and falls back to the plain name.
 */
private fun EventContext.getString(field: String) = fieldValue(field)?.let { it.localizedName ?: it.name }

private fun EventContext.getNonLocalizedString(field: String) = fieldValue(field)?.name

/**
 * Checks that the field exists before it is written, and returns the value it held before the
 * write.
 */
private fun EventContext.setString(field: String, value: String) = fieldValue(field).also { targetWrapper.set(field, value) }
