/*
 * Looks up the ringTeamApi bean from the service locator on every access, without caching it.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingTeamApi

val ringTeamApi: RingTeamApi
    get() = ServiceLocator.getBean("ringTeamApi") as RingTeamApi
