/*
 * Serves as the common base type for workflow refactorings and adds nothing to XdRefactoring.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.refactoring.XdRefactoring

open class WorkflowRefactoring : XdRefactoring()
