/*
 * Singleton entity that carries a list of issues and an optional user input option; isAccessible
 * always returns true.
 */
package jetbrains.youtrack.workflow.gaprest

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.UserInputOption
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.util.SingletonEntity

class IssuesWithUserInput : SingletonEntity() {
    var issues: List<Issue> by delegate()

    val userInput: UserInputOption? by nullableDelegate()

    protected override fun isAccessible(): Boolean = true
}
