/*
 * Exposes a ValidationProblem as a REST entity, deriving its id, message, fix descriptions, global
 * flag and key from the wrapped problem. defineProblem must run first, because each derived getter
 * throws a NullPointerException while problem is null.
 */
package jetbrains.charisma.workflow.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem

open class RuleProblem: Entity() {
    @get:JsonIgnore
    open var problem: ValidationProblem? = null

    /**
     * Does nothing, so incoming data never changes the wrapped problem.
     */
    override fun updateFrom(that: Entity) =
            Unit

    open val id: String
        get() = problem!!.id

    open val message: String?
        get() = problem!!.message

    open val fixes: Iterable<String>
        get() = problem!!.permittedFixes.map { it.description }

    open val global: Boolean
        get() = problem!!.global

    open val problemKey: String
        get() = problem!!.problemKey

    fun defineProblem(problem: ValidationProblem) = apply {
        this.problem = problem
    }
}
