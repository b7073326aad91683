/*
 * Spring service that builds Quartz cron triggers from a cron expression and a time zone.
 */
package jetbrains.youtrack.workflow.scheduled

import java.util.TimeZone

import org.quartz.builders.CronTriggerBuilder
import org.quartz.triggers.OperableTrigger
import org.springframework.stereotype.Service

@Service
open class CronTriggerFactory {

    open fun createTrigger(name: String, fqName: String, groupName: String, cronExpression: String, timeZone: TimeZone): OperableTrigger {
        return CronTriggerBuilder.cronTriggerBuilder(cronExpression).inTimeZone(timeZone)
                .withIdentity(groupName + fqName)
                .build()
    }
}
