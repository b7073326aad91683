/*
 * Once Spring has constructed this service, its refactoring list is set to an empty list.
 */
package jetbrains.youtrack.workflow.refactorings

import javax.annotation.PostConstruct

import jetbrains.youtrack.refactoring.RefactoringList

import org.springframework.stereotype.Service

@Service
class WorkflowRefactorings : RefactoringList() {
    @PostConstruct
    fun init() {
        refactorings = listOf()
    }
}
