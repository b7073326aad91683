// Stand-in for the host product's look-ahead of a change: the loaded objects it would break in the given projects.
package jetbrains.youtrack.scripts.checker

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.pluginEntryConfigurations

/** The entries enabled in the projects that apply there now and would not after the change; the change is dropped */
fun Iterable<XdProject>.getBrokenObjectsForChange(change: () -> Unit): List<XdPluginEntry> =
    transientEntityStore.transactional(isNew = true) { session ->
        val projects = toList()
        fun broken() = projects.flatMap { project ->
            project.pluginEntryConfigurations.filter { it.enabled }.map { it.entry }.filter { !loadedPluggableObjectsLocal.isApplicable(project, it) }
        }.toSet()
        val before = broken()
        change()
        (broken() - before).toList().also { session.revert() }
    }
