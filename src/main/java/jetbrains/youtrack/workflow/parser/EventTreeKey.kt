/*
 * Fetches the beans that key the stateless and stateful event prefix trees, looking each one up on
 * every access.
 */
package jetbrains.youtrack.workflow.parser

import jetbrains.youtrack.spring.runtime.ServiceLocator

val statelessEventTreeKey: StatelessEventTreeKey
    get() = ServiceLocator.getBean("statelessEventTreeKey") as StatelessEventTreeKey
val statefulEventTreeKey: StatefulEventTreeKey
    get() = ServiceLocator.getBean("statefulEventTreeKey") as StatefulEventTreeKey
