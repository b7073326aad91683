// Stand-in for the host product's per-request state of the REST layer: the commands a request moved issues with.
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.StateMachineTimeEvent
import kotlinx.dnq.toXd
import kotlin.properties.ReadOnlyProperty

class GapContext {
    private val moveCommands = HashMap<Entity, String>()

    fun addMoveCommand(issue: Entity, command: String) {
        moveCommands[issue] = command
    }

    fun getMoveCommand(issue: Entity): String = moveCommands[issue].orEmpty()

    /** The events the issue's state machines can handle from their current states */
    fun getTransitions(issue: Entity): List<String> = issue.toXd<XdIssue>().let { xdIssue ->
        StateMachine.getStateMachineFieldsMap(xdIssue.project).values.distinct().flatMap { machine ->
            machine.getTransitions(xdIssue).keys.filter { it !is StateMachineTimeEvent }.map { it.name }
        }
    }

    companion object {
        private val current = ThreadLocal.withInitial { GapContext() }
        val value: GapContext get() = current.get()

        fun reset() = current.set(GapContext())
    }
}

/** A value computed once per request */
fun <T> gapContextLazy(compute: () -> T) = ReadOnlyProperty<Any?, T> { _, _ -> compute() }
