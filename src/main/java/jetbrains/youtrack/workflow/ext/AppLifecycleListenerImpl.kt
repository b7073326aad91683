/*
 * Stops the stateless on-schedule rules when the application lifecycle stops, while start does
 * nothing. The rules listener is injected by Spring, so stop relies on that injection having
 * happened.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.annotations.LocalScoped
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class AppLifecycleListenerImpl : AppLifecycleListener {
    @Autowired
    lateinit var statelessOnScheduleRulesListener: StatelessOnScheduleRulesListener

    override fun start() {}

    override fun stop() {
        statelessOnScheduleRulesListener.stopRules()
    }
}
