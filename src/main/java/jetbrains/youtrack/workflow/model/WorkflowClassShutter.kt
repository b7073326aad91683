/*
 * Extends the scripting class shutter so that workflow scripts may also look up Assertion and
 * EnvironmentMethods by class, plus two more classes by name. Each getter adds to the parent's
 * allowed entries rather than replacing them.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.scripts.persistent.ScriptingClassShutter

open class WorkflowClassShutter : ScriptingClassShutter() {

    companion object {
        val CLASSES_ALLOWED_FOR_LOOKUP: Set<Class<*>> = setOf(
            Assertion::class.java,
            EnvironmentMethods::class.java)
    }

    override val classesAllowedForLookup: Set<Class<*>>
        get() = super.classesAllowedForLookup + CLASSES_ALLOWED_FOR_LOOKUP

    override val classNamesAllowedForLookup: List<String>
        get() = super.classNamesAllowedForLookup + listOf(
            "jetbrains.youtrack.workflow.model.SideEffect",
                "jetbrains.youtrack.workflow.ext.Count")
}
