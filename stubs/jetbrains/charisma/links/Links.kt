// Stand-in for the host product's issue links helpers: the issues linked or unlinked in the current transaction.
package jetbrains.charisma.links

import jetbrains.charisma.persistent.linkAssociationsCache
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd

private fun XdIssue.changedLinks(added: Boolean): List<XdIssue> {
    val change = (entity as TransientEntity).store.threadSession?.transientChangesTracker?.changeOf(entity.id) ?: return emptyList()
    return linkAssociationsCache.getAllAssociations().flatMap { name ->
        change.changedLinksDetailed?.get(name)?.let { if (added) it.addedEntities else it.removedEntities }.orEmpty()
    }.map { it.toXd<XdIssue>() }
}

fun XdIssue.getAllAddedLinkedIssues(): Iterable<XdIssue> = changedLinks(true)

fun XdIssue.getAllRemovedLinkedIssues(): Iterable<XdIssue> = changedLinks(false)

fun XdIssue.getAllLinkedIssues(): Iterable<XdIssue> =
    linkAssociationsCache.getAllAssociations().flatMap { entity.getLinks(it) }.map { it.toXd<XdIssue>() }
