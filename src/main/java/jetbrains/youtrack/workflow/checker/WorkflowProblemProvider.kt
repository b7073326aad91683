/*
 * Spring component that runs a rule's requirement checks for a project and builds the problem
 * reported when a required value is missing. Injected providers are keyed by lower-cased entity
 * type. A resolver whose type name is null or has no matching provider gets the default one.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.ApplicabilityCheck
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.wrappers.valueResolveUtil
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.problem.ValidationProblem
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("workflowProblemProvider")
class WorkflowProblemProvider : ApplicabilityCheck {

  /**
   * Set only by setProviders, so reading it before injection throws.
   */
  private lateinit var noSuchValueProviders: Map<String, NoSuchValueProblemProvider>

  private val defaultProvider = DefaultNoSuchValueProblemProvider()

  fun createProblem(rule: Rule, project: XdProject, requirement: TypeRequirement, typeResolver: EntityValueResolver, value: String): ValidationProblem {
    val providers = noSuchValueProviders
    // The lookup ignores case. For example, the type name "State" finds a provider registered for
    // "state".
    return (typeResolver.typeName?.toLowerCase()?.let { providers[it] } ?: defaultProvider)
      .createProblem(rule, project, requirement, typeResolver, value)
  }

  /** The problems of a rule's requirements in the project */
  override fun check(project: XdProject, pluggableObject: PluggableObject) =
    (pluggableObject as? Rule)?.let { WorkflowChecker(it, project, valueResolveUtil).check().toList() } ?: emptyList()

  @Suppress("unused")
  @Autowired
  fun setProviders(providers: Collection<NoSuchValueProblemProvider>) {
    // If two providers share a lower-cased entity type, associateBy keeps the last one.
    noSuchValueProviders = providers.associateBy { it.entityType.toLowerCase() }
  }
}
