/*
 * Fetches the shared visitor registry from the service locator on every access.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.springframework.configuration.runtime.ServiceLocator

val objectVisitors: ObjectVisitors get() = ServiceLocator.getBean("objectVisitors") as ObjectVisitors
