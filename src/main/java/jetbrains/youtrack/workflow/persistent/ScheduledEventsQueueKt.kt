/*
 * Timing and batch limits used when fetching due scheduled events.
 */
@file:JvmName("ScheduledEventsQueueKt")

package jetbrains.youtrack.workflow.persistent

internal const val EPS = 1000L

internal const val MAX_EVENTS_ONE_HANDLE = 1_000

private const val BAG_SIZE = 100
