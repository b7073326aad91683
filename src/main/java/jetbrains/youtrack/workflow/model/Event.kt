/*
 * Defines named events compared case-insensitively by a root-locale lowercase key, with built-in
 * system events shared as constants. Blank or null names are rejected at construction.
 */
package jetbrains.youtrack.workflow.model

import java.util.Locale

import jetbrains.youtrack.core.l10n.localizer

open class Event(name: String?) {
    private val eventName = name.takeIf { it?.isNotBlank() == true }
        ?: throw IllegalArgumentException(
            localizer.localizedMsg("Event.An_event_can_not_have_empty_or_null_name")
        )

    open val name
        get() = eventName

    val key: String
        get() = name.lowercase(Locale.ROOT)

    public override fun hashCode() = key.hashCode()

    /**
     * Equality and hashing go through key and thus name, so a subclass that overrides name, like
     * ActionEvent, compares by its resolved value.
     */
    public override fun equals(other: Any?) = this === other || (other as? Event)?.key == key

    public override fun toString(): String = name

    companion object {
        @JvmStatic
        val BEFORE_FLUSH = Event("__before_flush__")
        @JvmStatic
        val TO_INITIAL = Event("__to_initial__")
        @JvmStatic
        val PLAN_TIME_EVENTS = Event("__plan_time_events__")
        @JvmStatic
        val CRON = Event("__cron__")
    }
}
