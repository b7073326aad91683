/*
 * Fetches the parametrizedActionTreeKeysProvider bean from the ServiceLocator on each access, cast
 * to its type.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import jetbrains.youtrack.spring.runtime.ServiceLocator

val parametrizedActionTreeKeysProvider: ParametrizedActionTreeKeysProvider get() = ServiceLocator.getBean("parametrizedActionTreeKeysProvider") as ParametrizedActionTreeKeysProvider
