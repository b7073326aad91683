/*
 * Persistent record that ties one issue to a named event and a required long time value. The issue
 * link cascades, so deleting the issue also deletes its scheduled events.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlin.reflect.KProperty1

class XdScheduledEvent(entity: Entity) : XdEntity(entity) {

    /**
     * Required link: an event cannot be saved without an issue.
     */
    var issue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    var time by xdRequiredLongProp()
    var event by xdRequiredStringProp()

    companion object : XdNaturalEntityType<XdScheduledEvent>("ScheduledEvent", LegacyStoreContainer) {
        // The issue and event pair forms a composite index, so each issue holds at most one event
        // of a given name.
        override val compositeIndices: List<List<KProperty1<XdScheduledEvent, *>>> = listOf(listOf(XdScheduledEvent::issue, XdScheduledEvent::event))

        // Creates and fills a new entity in the current transaction; a duplicate issue and event
        // pair breaks the composite index.
        fun new(issue: XdIssue, time: Long, event: String) = new {
            this.issue = issue
            this.time = time
            this.event = event
        }
    }
}
