/*
 * Supplies a constant message prefix for a failed listener notification.
 */
package jetbrains.youtrack.workflow.persistent

internal object LoadedRulesLocalNotifyListenersClosure1x1 : () -> String {
    override fun invoke(): String {
        return "Exception while notifying listener: "
    }
}
