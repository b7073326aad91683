/*
 * Holds localized texts for workflow actions and events, for sending actions, for the workflow
 * user and for state machine validation errors. Each property is resolved from a message key
 * through a localize0 or localize1 delegate.
 */
package jetbrains.youtrack.workflow

import jetbrains.youtrack.api.l10n.localize0
import jetbrains.youtrack.api.l10n.localize1

object Localization {
    val action by localize0("StatelessEventAloneCustomField.Action")
    val event by localize0("StatefulEventAloneCustomField.Event")
    /**
     * The declared type shows that the delegate yields a function that produces the text when
     * called, rather than a plain string.
     */
    val statefulEvent: () -> String by localize0("EventFieldValue.event")
    val sendAction by localize0("EventCommandExecutor.Send_action")
    val stateMachineShouldDeclareStatesOrDefaultMachine by localize0("StateMachineVisitor.A_state_machine_should_declare_either_states_or_defaultMachine")
    val stateMachineShouldDeclareAlternativeMachinesAndTypeField by localize0("StateMachineVisitor.A_state_machine_should_declare_alternativeMachines_and_typeFieldName_or_neither")
    val typeFieldNameAndStateFieldNameCantReferToSameField by localize0("StateMachineVisitor.The_typeFieldName_and_stateFieldName_properties_can_t_refer_to_the_same_field")
    val stateMachineMustHaveOneInitialState by localize0("StateMachineVisitor.A_state_machine_must_have_one_initial_state")
    /**
     * The key contains a {0} placeholder, which is why localize1 is used here instead of
     * localize0.
     */
    val onlyOneInitialState by localize1("StateMachineVisitor.A_state_machine_can_have_only_one_initial_state_but_has_{0}_marked_as_initial")
    /**
     * Declared as a function type, like statefulEvent, so callers invoke it to get the text.
     */
    val workflowUser: () -> String by localize0("WorkflowUser.YouTrack_Workflow")
}
