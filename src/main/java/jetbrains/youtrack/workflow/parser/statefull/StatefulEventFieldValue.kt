/*
 * Turns one state-machine event into a command value. The value decides whether the event applies
 * to the current selection, and it builds the executor that fires the event. canCreateExecutor and
 * specifySuggestion both rely on getCommonStateMachineFieldName. That method finds the
 * state-machine field names able to take the event in every selected issue, or in every selected
 * project when no issue is selected. create then pairs the resolved command field with the event
 * in a StatefulEventCommandExecutor.
 */
package jetbrains.youtrack.workflow.parser.statefull

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.size
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.persistent.security.issueSecurity
import jetbrains.youtrack.workflow.Localization
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.parser.EventFieldValue
import kotlinx.dnq.toXd

open class StatefulEventFieldValue(event: Event, matchingStart: Int) : EventFieldValue(event, event.name, Localization.statefulEvent(), matchingStart) {
    /**
     * One instance per value, handed out by getAloneField; canCreateExecutor also accepts a field
     * of this type in place of a bound field.
     */
    private val ALONE_FIELD = StatefulEventAloneCustomField()

    override fun getAloneField(): IField? {
        return ALONE_FIELD
    }

    override fun specifySuggestion(context: LocalContext, suggestion: Suggestion) {
        // With no command context the category is left as it was; otherwise it is set to the
        // common field name, which may be null.
        context.commandContext?.let {
            suggestion.categoryName = getCommonStateMachineFieldName(it)
        }
    }

    override fun canCreateExecutor(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean): Boolean {
        // Beyond the base check, a prototyped field needs every selected issue to allow UPDATE on
        // its project field and to accept the event from its current state; with no issues, every
        // selected project's machine must accept it from the initial state. A non-prototyped or
        // missing command field falls through to the elvis branch, which passes only for the alone
        // field or no field, and only when a common field name exists.
        return super.canCreateExecutor(context, commandType, field, isSuggest) && (getCommandField(field)?.takeIf { it.isPrototyped }?.let { commandField ->
            commandField.customFieldPrototype!!.toXd<XdCustomFieldPrototype>().let { prototype ->
                if (context.selectedIssues.isNotEmpty()) {
                    context.allSelectedIssues { issue ->
                        val project = issue.project
                        // A project without this prototype's field compares false to true, so the
                        // issue is refused.
                        prototype.getProjectCustomField(project)?.let {
                            it.isAccessibleInIssue(Operation.UPDATE, issue, loggedInUser)
                        } == true &&
                        StateMachine.getStateMachine(project, prototype)?.let { stateMachine ->
                            stateMachine.canHandleEvent(fieldValue as Event, EventContext(issue, stateMachine))
                        } ?: false
                    }
                } else {
                    context.allSelectedProjects { project ->
                        StateMachine.getStateMachine(project, prototype)?.let { stateMachine ->
                            stateMachine.canHandleEventFromInitialState(fieldValue as Event)
                        } ?: false
                    }
                }
            }
        } ?: ((field is StatefulEventAloneCustomField || field == null) && getCommonStateMachineFieldName(context) != null))
    }

    /**
     * For each issue, it keeps the names whose project field grants update access and whose
     * machine handles the event, then intersects the names across issues. Example: issue A gives
     * {State, Stage}, issue B gives {State}, so it returns "State". With several survivors the
     * HashSet's first element is returned, with no fixed order.
     */
    private fun getCommonStateMachineFieldName(ctx: ICommandContext): String? {
        var selectedFields: Set<String>? = null
        if (ctx.selectedIssues.isNotEmpty()) {
            ctx.selectedIssues.forEach { issue ->
                issue.project.let { project ->
                    val fieldsOfUpdatableIssues = StateMachine.getStateMachineFieldsMap(project).let { stateMachineFieldsMap ->
                        stateMachineFieldsMap.filter {
                            XdCustomFieldPrototype.findPrototypeUsedInProject(it.key, project)?.getProjectCustomField(project)?.access?.let { access ->
                                issueSecurity.canUpdateFields(issue, access)
                            } == true && (it.value.canHandleEvent(fieldValue as Event, EventContext(issue, it.value)))
                        }.keys.toList()
                    }
                    // A lone issue returns the head of its own list, keeping the map's order
                    // instead of the set's.
                    if (ctx.selectedIssues.size == 1) {
                        return fieldsOfUpdatableIssues.firstOrNull()
                    }
                    // The first issue seeds the set; each later one can only narrow it.
                    if (selectedFields == null) {
                        selectedFields = HashSet(fieldsOfUpdatableIssues)
                    } else {
                        (selectedFields as MutableSet<String>).retainAll(fieldsOfUpdatableIssues)
                    }
                    // Returns early once no field is shared, skipping the remaining issues.
                    if ((selectedFields as Set<String>).isEmpty()) {
                        return null
                    }
                }
            }
        } else {
            // With no issues selected, projects are checked against each machine's initial state,
            // with no access check.
            val selectedProjects = ctx.projects
            selectedProjects.forEach { project ->
                StateMachine.getStateMachineFieldsMap(project).let { stateMachineFieldsMap ->
                    val fieldsOfUpdatableIssues = stateMachineFieldsMap.filterValues {
                        it.canHandleEventFromInitialState(fieldValue as Event)
                    }.keys.toList()
                    if (selectedProjects.size == 1) {
                        return fieldsOfUpdatableIssues.firstOrNull()
                    }
                    if (selectedFields == null) {
                        selectedFields = HashSet(fieldsOfUpdatableIssues)
                    } else {
                        (selectedFields as MutableSet<String>).retainAll(fieldsOfUpdatableIssues)
                    }
                    if ((selectedFields as Set<String>).isEmpty()) {
                        return null
                    }
                }
            }
        }
        // If there were no projects at all, selectedFields is still null here and the result is
        // null.
        return selectedFields?.firstOrNull()
    }

    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: ICommandContext): ICommandExecutor? {
        // Without a resolvable command field no executor is made; a null prototype is passed on as
        // null.
        val commandField = getCommandField(field) ?: return null
        val prototype = commandField.customFieldPrototype
        val event = fieldValue as Event
        return StatefulEventCommandExecutor(commandField, event, prototype?.toXd())
    }
}
