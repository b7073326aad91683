// Stand-in for the host product's ProjectCloneHandler: what a module copies when a project is cloned.
package jetbrains.youtrack.project

import jetbrains.youtrack.core.persistent.issue.XdProject

interface ProjectCloneHandler {
    /** What the host has cloned before it calls the handler */
    enum class Prerequisites { NONE, CLONED_CUSTOM_FIELDS }

    val prerequisites: Prerequisites

    fun clone(source: XdProject, target: XdProject)
}
