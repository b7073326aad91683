/*
 * Builds Quartz triggers that fire on a cron expression evaluated in a given time zone. The class
 * is open, so callers can substitute their own trigger construction.
 */
package jetbrains.youtrack.workflow.rules.scheduled

import java.util.TimeZone

import org.quartz.CronExpression
import org.quartz.CronScheduleBuilder
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.TriggerKey

open class CronTriggerFactory {
    open fun createTrigger(
        name: String,
        fqName: String,
        groupName: String,
        cronExpression: String,
        timeZone: TimeZone
    ): Trigger {
        // The trigger key comes from fqName and groupName only. The CronExpression constructor
        // throws ParseException when the expression is invalid, before any trigger is built.
        return TriggerBuilder.newTrigger()
            .withIdentity(TriggerKey.triggerKey(fqName, groupName))
            .withSchedule(
                CronScheduleBuilder.cronSchedule(CronExpression(cronExpression))
                    .inTimeZone(timeZone)
            ).build()

    }
}
