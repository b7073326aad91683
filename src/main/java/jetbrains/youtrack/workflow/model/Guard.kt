package jetbrains.youtrack.workflow.model

/**
 * Interface for rule's guard strategy.
 */
interface Guard {
    /**
     * Decides from the event context whether the rule proceeds.
     */
    fun guard(context: EventContext): Boolean
}
