/*
 * One-time refactoring that turns on the workflow refactoring application listener, then marks
 * itself applied.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.refactoring.XdRefactoring

class AttachCloneAsDraftWorkflow : XdRefactoring() {
    override fun apply() {
        val name = WorkflowRefactoringApplicationListener::class.java.simpleName
        // The bean name is the simple class name with its first letter lowercased:
        // workflowRefactoringApplicationListener.
        val listener = ServiceLocator.getBean(name.take(1).toLowerCase() + name.drop(1)) as WorkflowRefactoringApplicationListener
        listener.enabled = true
        markApplied()
    }
}
