/*
 * Top-level properties that look up a named bean in the ServiceLocator on every read and cast it
 * to the expected type, so listeners reach the shared rule registry and workflow services without
 * injection.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.scripts.persistent.ScriptingContextFactory

val loadedRulesLocal: LoadedRulesLocal
    get() = ServiceLocator.getBean("loadedRulesLocal") as LoadedRulesLocal

val workflowContextFactory: ScriptingContextFactory
    get() = ServiceLocator.getBean("workflowContextFactory") as ScriptingContextFactory

val workflowParametrization: FeatureFlag
    get() = ServiceLocator.getBean("workflowParametrization") as FeatureFlag
