/*
 * Passes a document's project change to every DocumentProjectChangeListener bean that Spring
 * injects, calling each one in list order.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.workflow.configuration.DocumentProjectChangeListener
import jetbrains.youtrack.api.workflow.configuration.DocumentProjectChangeListeners
import jetbrains.youtrack.core.persistent.XdProjectDocument
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("workflowDocumentProjectChangeListeners")
class DocumentProjectChangeListenersImpl : DocumentProjectChangeListeners {

    @Autowired
    lateinit var listeners : List<DocumentProjectChangeListener>

    override fun invokeListeners(document: XdProjectDocument) {
        // An empty list makes this a no-op. An exception from one listener stops the listeners
        // after it.
        listeners.forEach {
            it.projectChanged(document)
        }
    }


}
