/*
 * Dispatches a time event to the first injected receiver whose receiverType equals the requested
 * type.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.core.persistent.issue.XdIssue
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class TimeEventReceivers {

  @Autowired
  lateinit var receivers: List<ScheduledEventReceiver>

  fun handle(issue: XdIssue, receiverType: String, event: String) {
    // With no matching receiver the event is ignored without any log. If several receivers share a
    // type, only the first in list order gets the event.
    receivers.firstOrNull { it.receiverType == receiverType }?.receive(issue, event)
  }
}
