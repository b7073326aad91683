// Stand-in for the host product's extension point called when a script moves a document to another project.
package jetbrains.youtrack.api.workflow.configuration

import jetbrains.youtrack.core.persistent.XdProjectDocument

interface DocumentProjectChangeListener {
    fun projectChanged(document: XdProjectDocument)
}

interface DocumentProjectChangeListeners {
    fun invokeListeners(document: XdProjectDocument)
}
