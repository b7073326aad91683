/*
 * Holds a reference to the event presentation property, which can be called on any event.
 */
package jetbrains.charisma.workflow.restdoc

import jetbrains.charisma.workflow.statemachine.Event

internal val StateMachineIssueCustomFieldRestDocClosure1x2x4 = Event::presentation
