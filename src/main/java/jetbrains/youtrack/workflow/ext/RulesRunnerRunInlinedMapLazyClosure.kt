/*
 * Converts each transient entity to an XdIssue only when next is called, without filtering first.
 * hasNext and exhaustion follow the source iterator.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd

// Lazily wraps each entity as an XdIssue.
class RulesRunnerRunInlinedMapLazyClosure(private val source: Iterable<TransientEntity>) : Iterable<XdIssue> {
    override fun iterator(): Iterator<XdIssue> = object : Iterator<XdIssue> {
        private val itr = source.iterator()
        // The conversion runs on every call, so each new pass converts the entities again.
        override fun next(): XdIssue = itr.next().toXd<XdIssue>()
        override fun hasNext(): Boolean = itr.hasNext()
    }

}
