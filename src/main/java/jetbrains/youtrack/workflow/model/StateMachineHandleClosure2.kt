/*
 * Runs one state machine's handling of an event with the context placed in the scripting holder,
 * and returns whether handling took place. A before-flush event proceeds only when the context
 * holds a relevant type change, and then no raw state is passed; other events read the raw state.
 * The machine chosen for the raw type does the actual work.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.api.workflow.exceptions.UnknownFieldException
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder

internal class StateMachineHandleClosure2 constructor(private val stateMachine: StateMachine, private val context: EventContext, private val event: Event) : Function0<Boolean> {
    override fun invoke(): Boolean {
        try {
            scriptingContextHolder.set(context)
            if (event == Event.BEFORE_FLUSH && !stateMachine.isRelevantTypeChangeEvent(context)) {
                return false
            }

            val rawType = stateMachine.getRawType(context)
            val rawState = if (event == Event.BEFORE_FLUSH) {
                stateMachine.logger.debug { "[${stateMachine.fqName}] handle type change to [$rawType] in context [$context]" }
                null
            } else {
                stateMachine.getRawState(context)
            }
            val effectiveStateMachine = stateMachine.getEffectiveMachine(rawType)
            effectiveStateMachine.doHandle(event, context, rawState)
            return true
        } catch (e: Throwable) {
            // A to-initial failure caused by the machine's own state field being unknown is logged
            // and reported as false rather than thrown.
            if (event === Event.TO_INITIAL) {
                if (e is UnknownFieldException && e.fieldName == stateMachine.fieldName) {
                    stateMachine.logger.error("Initial state for state machine ${stateMachine.name} can't be processed", e)
                    return false
                }
            }

            // When wrapRuntimeException yields null the failure is swallowed and false is
            // returned.
            throw stateMachine.wrapRuntimeException(Rule.handleException(e), context) ?: return false
        } finally {
            // Runs on every exit path, including the early returns and throws above, so the holder
            // is always cleared.
            scriptingContextHolder.remove()
        }
    }

}
