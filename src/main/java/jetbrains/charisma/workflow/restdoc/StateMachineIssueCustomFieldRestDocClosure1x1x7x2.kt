/*
 * Returns the state-machine event class on every call and takes no arguments.
 */
package jetbrains.charisma.workflow.restdoc

import jetbrains.charisma.workflow.statemachine.Event
import kotlin.reflect.KClass

internal object StateMachineIssueCustomFieldRestDocClosure1x1x7x2: () -> KClass<*> {
    override operator fun invoke(): KClass<*> =
        Event::class
}
