/*
 * Spring component that allows the add-value-to-bundle quick fix for a project custom field only
 * when no state machine is found for that field.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.customfields.complex.common.parser.AddValueToBundleCommandQuickFixProvider.CanAddValueToBundleAdditionalChecker
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import org.springframework.stereotype.Component

@Component
class StateMachineIsAttachedToProjectField : CanAddValueToBundleAdditionalChecker {

    override fun canApplyQuickFix(field: XdProjectCustomField): Boolean {
        return StateMachine.getStateMachine(field) == null
    }
}
