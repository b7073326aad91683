// Stand-in for the host product's hook through which custom fields ask about state machines.
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject

interface StateMachineProvider {
    fun hasStateMachine(project: XdProject, prototype: XdCustomFieldPrototype): Boolean

    fun getStateMachineEventToMove(issue: XdIssue, prototype: XdCustomFieldPrototype, fieldValue: XdField): String?

    fun setValueWithStateMachine(issue: XdIssue, prototype: XdCustomFieldPrototype, targetValues: Iterable<XdField>, getErrorMessage: () -> String)

    fun getLocalizedState(issue: XdIssue, prototype: XdCustomFieldPrototype): String?

    fun getStateMachineName(project: XdProject, prototype: XdCustomFieldPrototype): String?
}
