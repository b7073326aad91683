// Stand-in for the host product's workflow exceptions: failures of rules that reach the user with the rule's name.
package jetbrains.youtrack.api.workflow.exceptions

import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity

open class WorkflowException(message: String?, val ruleFullName: String?, cause: Throwable? = null) : LogicException(message, cause)

/** A `workflow.check` that failed */
class AssertException(val target: XdEntity?, ruleFullName: String?, message: String?) : WorkflowException(message, ruleFullName)

/** A field a rule requires is empty */
class FieldRequiredException(val target: XdIssue, ruleFullName: String?, val fieldName: String, message: String? = null) :
    WorkflowException(message ?: jetbrains.youtrack.core.l10n.localizer.localizedMsg("FieldRequiredException.Field_{0}_is_required", fieldName), ruleFullName)

/** A script used a field the entity's project does not have */
class UnknownFieldException(val fieldName: String, val entityType: String, val isIssueField: Boolean = entityType == "Issue") :
    RuntimeException("Unknown field $entityType.$fieldName")
