/*
 * Exposes the scheduled events queue and the time event receivers as properties that fetch their
 * bean from the service locator and cast it on each read.
 */
@file:JvmName("ScheduledEventsQueueKt")

package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.spring.runtime.ServiceLocator

val scheduledEventsQueue: ScheduledEventsQueue get() = ServiceLocator.getBean("scheduledEventsQueue") as ScheduledEventsQueue

val timeEventReceivers: TimeEventReceivers get() = ServiceLocator.getBean("timeEventReceivers") as TimeEventReceivers
