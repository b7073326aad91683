/*
 * Fetches the predefined workflows loader from the Spring service locator by its bean name and
 * casts it to the loader type.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.youtrack.scripts.loader.PredefinedScriptPackagesLoader
import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getPredefinedWorkflowsLoader() : PredefinedScriptPackagesLoader = ServiceLocator.getBean("predefinedWorkflowsLoader") as PredefinedScriptPackagesLoader
