/*
 * The only action on reaching the RUNNING application state is a call to
 * scheduledEventsQueue.reschedule().
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState

import org.springframework.stereotype.Component

@Component
public class ScheduledEventsApplicationStateListener : AppLifecycleListener {
    @OnApplicationState(ApplicationState.RUNNING)
    fun changed() {
        scheduledEventsQueue.reschedule()
    }
}
