/*
 * Resolves the shared CronTriggerFactory bean by name on every access, so substituted beans take
 * effect without caching.
 */
@file:JvmName("CronTriggerFactoryKt")

package jetbrains.youtrack.workflow.rules.scheduled

import jetbrains.springframework.configuration.runtime.ServiceLocator

val triggerFactory: CronTriggerFactory
    get() = ServiceLocator.getBean("triggerFactory") as CronTriggerFactory
