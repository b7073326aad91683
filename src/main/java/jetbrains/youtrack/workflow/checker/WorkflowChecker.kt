/*
 * Validates one rule's requirements against one project and collects every mismatch as a
 * validation problem. The type checker built from the rule's plugin gets this object as its
 * listener, so each callback it fires appends to a shared problem list that check() returns.
 * check() first installs a requirements validation context and a temporary server principal for
 * the workflow user. It then runs every requirement through the checker with a project-level
 * resolver and removes both settings in a finally block.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.charisma.persistent.getCachedValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.ValueResolveUtil
import jetbrains.youtrack.workflow.checker.problem.BadCardinalityProblem
import jetbrains.youtrack.workflow.checker.problem.BadTypeNameProblem
import jetbrains.youtrack.workflow.checker.problem.NoSuchFieldProblem
import jetbrains.youtrack.workflow.checker.problem.NoSuchIssueLinkProblem
import jetbrains.youtrack.workflow.checker.problem.ValidationProblem
import jetbrains.youtrack.workflow.model.RequirementsValidationContext
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.persistent.XdWorkflowUser
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement

class WorkflowChecker(val rule: Rule, val project: XdProject, private val resolveUtil: ValueResolveUtil) : TypeProblemListener {
  /**
   * Filled only by the listener callbacks below while check() runs, and returned as is.
   */
  private val problems = ArrayList<ValidationProblem>()
  private val workflow = rule.xdPluginEntry.plugin
  /**
   * Built when the object is constructed, with this as the listener, so every problem the checker
   * finds ends up in problems.
   */
  private val checker = getTypeChecker(workflow, resolveUtil, this)

  fun check(): Iterable<ValidationProblem> {
    scriptingContextHolder.set(RequirementsValidationContext(rule, project))
    try {
      // The principal comes from getCachedValue under the "workflowUser" key, with the lambda
      // supplying the workflow user's entity.
      val hubPrincipal: Entity = getCachedValue("workflowUser", { XdWorkflowUser.get().entity });
      principalManager.setTemporaryServerPrincipal(hubPrincipal)
      for (r in rule.requirements) {
        // A requirement with a null name is passed to the resolver as an empty string.
        checker.check(r, resolveUtil.getProjectEntityValueResolver(null, project.entity, r.name ?: "", false))
      }
    } finally {
      // Sits in finally so the principal and the context are removed even when a check throws.
      principalManager.unsetTemporaryServerPrincipal()
      scriptingContextHolder.remove()
    }
    return problems
  }

  override fun noSuchField(typeRequirement: TypeRequirement, fieldRequirement: FieldRequirement) {
    val typeName = fieldRequirement.type.name
    // A missing field on an issue link prototype or on an issue becomes NoSuchIssueLinkProblem.
    // For example, a field typed as an issue gives that problem, while a field of any other type
    // gives NoSuchFieldProblem.
    if (typeName == XdIssueLinkPrototype.entityType || typeName == XdIssue.entityType) {
      problems.add(NoSuchIssueLinkProblem(rule, project, typeRequirement, fieldRequirement));
    } else {
      problems.add(NoSuchFieldProblem(rule, project, typeRequirement, fieldRequirement))
    }
  }

  override fun noSuchValue(typeRequirement: TypeRequirement, typeResolver: EntityValueResolver, value: String) {
    // Delegates to the workflow problem provider, so the kind of problem can depend on the
    // resolver's entity type.
    problems.add(getWorkflowProblemProvider().createProblem(rule, project, typeRequirement, typeResolver, value))
  }

  override fun badTypeName(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
    problems.add(BadTypeNameProblem(fieldRequirement, resolver))
  }

  override fun badCardinality(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
    problems.add(BadCardinalityProblem(fieldRequirement, resolver))
  }

}
