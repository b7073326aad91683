/*
 * Fetches the workflow problem provider and the workflow rule runner by bean name from the Spring
 * service locator and casts each to its expected type.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.workflow.persistent.WorkflowRuleRunner

fun getWorkflowProblemProvider(): WorkflowProblemProvider {
    return ServiceLocator.getBean("workflowProblemProvider") as WorkflowProblemProvider
}

fun getWorkflowRuleRunner(): WorkflowRuleRunner {
    return ServiceLocator.getBean("workflowRuleRunner") as WorkflowRuleRunner
}
