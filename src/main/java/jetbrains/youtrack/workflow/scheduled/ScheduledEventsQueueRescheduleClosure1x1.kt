/*
 * A mutable property reference to XdScheduledEvent's time, letting callers read and write it by
 * reference. get and set cast the receiver, and set converts any Number to Long.
 */
package jetbrains.youtrack.workflow.scheduled

import kotlin.jvm.internal.MutablePropertyReference1Impl

// reference to XdScheduledEvent::time
internal object ScheduledEventsQueueRescheduleClosure1x1 :
    MutablePropertyReference1Impl(XdScheduledEvent::class.java, "time", "getTime()J", 0) {

    override fun get(receiver: Any?): Any? {
        return (receiver as XdScheduledEvent).time
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdScheduledEvent).time = (value as Number).toLong()
    }
}
