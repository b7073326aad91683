/*
 * Fetches the listener bean by its registered name from the service locator on every access.
 */
@file:JvmName("StatelessOnScheduleRulesListenerKt")

package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.spring.runtime.ServiceLocator

val statelessOnScheduleRulesListener: StatelessOnScheduleRulesListener
    get() = ServiceLocator.getBean("statelessOnScheduleRulesListener") as StatelessOnScheduleRulesListener
