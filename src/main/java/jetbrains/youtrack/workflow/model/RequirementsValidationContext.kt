/*
 * A workflow context that pairs a rule with an explicitly supplied project.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.persistent.issue.XdProject

class RequirementsValidationContext(rule: Rule, override val project: XdProject) : AbstractWorkflowContext(rule)
