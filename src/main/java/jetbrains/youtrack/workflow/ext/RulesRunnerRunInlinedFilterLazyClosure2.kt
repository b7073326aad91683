/*
 * Filters entities by runner.isLiveIssue as the caller iterates, checking each source entity once
 * per pass and keeping source order. A new pass from iterator() starts over on a fresh source
 * iterator.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.exodus.database.TransientEntity

// Lazily yields only those entities that the runner considers live issues.
class RulesRunnerRunInlinedFilterLazyClosure2(private val source: Iterable<TransientEntity>, private val runner: RulesRunner) :
    Iterable<TransientEntity> {
    override fun iterator(): Iterator<TransientEntity> = object : Iterator<TransientEntity> {
        private val itr = source.iterator()

        // The first live entity is found when the iterator is built, so construction may already
        // call isLiveIssue on several entities.
        private var nextElement: TransientEntity? = advance()

        // Returns the fetched entity and looks one ahead; when nothing is fetched it throws
        // NoSuchElementException.
        override fun next(): TransientEntity = nextElement?.also {
            nextElement = advance()
        } ?: throw NoSuchElementException()

        override fun hasNext(): Boolean {
            return nextElement != null
        }

        private fun advance(): TransientEntity? {
            while (itr.hasNext()) {
                val entity = itr.next()
                if (runner.isLiveIssue(entity)) {
                    return entity
                }
            }
            return null
        }
    }
}
