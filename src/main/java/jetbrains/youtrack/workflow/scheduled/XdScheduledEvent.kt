/*
 * Stores a timed, named event tied to one issue as a DNQ entity in TransientStoreContainer.
 * Callers create it through the companion's new factory. The composite index keys events by issue
 * and event name.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp

/**
 * Represents a scheduled event for an issue, kept in the transient store.
 */
class XdScheduledEvent(entity: Entity) : XdEntity(entity) {
  companion object : XdNaturalEntityType<XdScheduledEvent>("ScheduledEvent", TransientStoreContainer) {
    /**
     * Sets all four required properties in a single new block, so no entity exists with issue,
     * time, event or receiverType unset.
     */
    fun new(issue: XdIssue, receiverType: String, time: Long, event: String) = new {
      this.issue = issue
      this.receiverType  = receiverType
      this.time = time
      this.event = event
    }

    /**
     * The issue and event pair forms a unique composite key, so one issue can hold at most one
     * event with a given name.
     */
    override val compositeIndices = listOf(
      listOf(XdScheduledEvent::issue, XdScheduledEvent::event)
    )
  }

  // the event is removed together with its issue
  var issue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
  var time by xdRequiredLongProp()
  var event by xdRequiredStringProp()
  var receiverType by xdRequiredStringProp()
}
