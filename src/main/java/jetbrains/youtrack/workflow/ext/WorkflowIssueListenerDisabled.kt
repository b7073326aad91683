/*
 * Per-thread on/off toggle: on and off affect only the calling thread, and isOn reads only that
 * thread's state.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.application.ThreadLocalToggle

internal class WorkflowIssueListenerDisabled : ThreadLocalToggle {
    private val ignoreFlag = Any()
    private val ignoreThreads = ThreadLocal<Any?>()

    /**
     * True only after on and before off on this same thread.
     */
    override fun isOn() = ignoreThreads.get() === ignoreFlag

    fun on() = ignoreThreads.set(ignoreFlag)

    fun off() = ignoreThreads.remove()
}
