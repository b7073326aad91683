/*
 * Runs the BEFORE_FLUSH pass over an issue's rules, skipping any rule already recorded in
 * processedRules. Each pending rule gets an EventContext chained onto the previous one, starting
 * from a root container bound to the issue entity. A rule whose handle returns true is added to
 * processedRules and sets the shared ruleHasBeenCalled flag to true. After every pending rule has
 * run, the iterable changes collected in the root container are applied.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.persistent.NotARule
import java.util.concurrent.atomic.AtomicReference

internal class RulesRunnerHandleBeforeFlushClosure(
    private val issue: XdIssue,
    private val rules: Iterable<Rule>,
    private val processedRules: MutableSet<Rule>,
    private val ruleHasBeenCalled: AtomicReference<Boolean?>
) :
    () -> Unit {
    override fun invoke() {
        val iterableChangesContainer: EventContext =
            EventContext(
                issue.entity,
                NotARule("iterableChangesContainer")
            )
        // Rules are filtered lazily: each one is checked against processedRules only when it is reached.
        val pendingRules = object : Iterable<Rule> {
            override fun iterator(): Iterator<Rule> = object : Iterator<Rule> {
                private val itr = rules.iterator()
                // The iterator fetches one rule ahead, so a rule can be chosen here before an
                // earlier rule's handling adds it to processedRules.
                private var nextElement: Rule? = advance()

                override fun next(): Rule = nextElement?.also {
                    nextElement = advance()
                } ?: throw NoSuchElementException()

                override fun hasNext(): Boolean {
                    return nextElement != null
                }

                private fun advance(): Rule? {
                    while (itr.hasNext()) {
                        val candidate = itr.next()
                        if (!processedRules.contains(candidate)) {
                            return candidate
                        }
                    }
                    return null
                }
            }
        }
        pendingRules.fold(iterableChangesContainer) { prev, rule ->
            EventContext(
                prev,
                rule
            ).also {
                // This recheck covers the fetch-ahead: with rules [A, A], the second A is fetched
                // while the first is handled, and it is skipped here if the first returned true.
                if (!processedRules.contains(rule)) {
                    if (rule.handle(Event.BEFORE_FLUSH, it)) {
                        processedRules.add(rule)
                        ruleHasBeenCalled.set(true)
                    }
                }
            }
        }.also {
            iterableChangesContainer.applyIterableChanges()
        }
    }
}
