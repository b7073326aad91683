// Stand-in for the host product's rule failure shown in the UI with HTML details.
package jetbrains.youtrack.api.workflow

import jetbrains.youtrack.core.LogicException

class WorkflowUILogicException(val header: String, val htmlMessage: String, val ruleFullName: String, cause: Throwable?) : LogicException(header, cause)
