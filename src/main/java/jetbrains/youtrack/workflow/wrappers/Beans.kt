/*
 * Looks up the workflow issue project change listener bean from the Spring service locator by
 * name.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.workflow.ext.IssueProjectChangeListenerImpl

fun getWorkflowIssueProjectChangeListener(): IssueProjectChangeListenerImpl {
    // The cast throws an exception if the bean under this name has another type.
    return ServiceLocator.getBean("workflowIssueProjectChangeListener") as IssueProjectChangeListenerImpl
}
