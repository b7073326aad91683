/*
 * Builds a zip download of one workflow package. Inside a transient-store transaction, the action
 * reads the "id" parameter, looks up the script package and checks read access. It then writes the
 * projects' custom-field description to a temporary XML file and zips it together with the
 * workflow into a temporary archive. The transaction only prepares the archive. The returned
 * response action streams it to the client later, so the zip must survive until doAction runs,
 * which then deletes it.
 */
package jetbrains.charisma.workflow.oldrest

import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import javax.servlet.http.HttpServletResponse
import javax.xml.bind.JAXBContext
import javax.xml.bind.JAXBElement
import javax.xml.bind.Marshaller
import javax.xml.namespace.QName

import jetbrains.charisma.misc.FileUtil
import jetbrains.charisma.persistence.customfields.meta.YProjects
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory
import jetbrains.mps.webr.runtime.templateComponent.ActionController
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory
import jetbrains.mps.webr.runtime.templateComponent.IdParameter
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.Localization
import jetbrains.youtrack.workflow.rest.WorkflowResource

import mu.KLogging

import org.apache.commons.io.IOUtils
import org.springframework.stereotype.Service

import webr.framework.runtime.response.ResponseAction

@Suppress("DEPRECATION")
@Service("jetbrains.youtrack.workflow.rest.WorkflowDistributive_DispatchAction")
class WorkflowDistributiveDispatchAction : ActionFactory("WorkflowDistributive") {
    /**
     * Each request gets a fresh Action that carries the window id and the raw id argument.
     */
    override fun createAction(idParameter: String?, windowId: String): ActionController =
            Action(windowId, this, idParameter)

    private class Action(windowId: String, owner: ActionFactory, id: String?) : ActionController("dispatchAction", windowId, owner) {

        init {
            // Binds the constructor argument to the "id" name, which is where
            // actionParameters["id"] reads it from in doEnterAction.
            idParameter = IdParameter("id", id)
        }

        override fun getActionParameterNames(): Array<String> = arrayOf("id")

        override fun doEnterAction(): ResponseAction =
                DnqUtils.getTransientStore().transactional(false, queryCancellingPolicyProvider?.queryCancellingPolicy) {

                    val idParameterValue = actionParameters["id"] as CharSequence?
                    if (idParameterValue.isNullOrBlank()) {
                        return@transactional ResponseFactory.getInstance().getNotFoundResponse(Localization.fileNameIsEmpty())
                    }
                    val ext = ".zip"
                    val id = actionParameters["id"]!! as String
                    // Any exception during lookup is treated like a missing package, so both cases
                    // give the same 404 response.
                    val workflow = try {
                        tryFindById(XdScriptPackage, id)
                    } catch (t: Throwable) {
                        null
                    }
                    if (workflow == null) {
                        return@transactional ResponseFactory.getInstance().getNotFoundResponse(Localization.workflowNotFound(id))
                    }
                    val fileName = workflow.name
                    // Existence is checked before access, so an unknown id gives 404 and an
                    // existing but unreadable package gives 403.
                    if (!workflow.isAccessible(Operation.READ)) {
                        return@transactional ResponseFactory.getInstance().getForbiddenResponse(Localization.accessDeniedToWorkflow())
                    }
                    // Both variables are declared outside the try block so the catch block can
                    // delete whichever temporary files were already created.
                    var file: File? = null
                    var cfFile: File? = null
                    try {
                        // the custom fields description is packed into the archive along with the workflow
                        val cfTmp = File.createTempFile("customFields", ".xml")
                        cfTmp.deleteOnExit()
                        cfFile = cfTmp
                        val customFields = WorkflowResource.retrieveAndTransformYProjects(null)

                        val marshaller = JAXBContext.newInstance(YProjects::class.java).createMarshaller().apply {
                            setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true)
                            // Fragment mode leaves out the XML declaration, and formatted output
                            // indents the elements.
                            setProperty(Marshaller.JAXB_FRAGMENT, true)
                        }
                        // The projects are written under a root element named "instance".
                        FileWriter(cfTmp).use { writer ->
                            marshaller.marshal(JAXBElement(QName("instance"), YProjects::class.java, customFields), writer)
                        }

                        val tmp = FileUtil.createTempFile("workflow", ext)
                        tmp.deleteOnExit()
                        file = tmp
                        // The XML file goes into the archive as an extra entry and is deleted
                        // right after. deleteOnExit on both files covers paths where that delete
                        // is never reached.
                        workflow.zipToFile(tmp, listOf(cfTmp))
                        cfTmp.delete()
                    } catch (t: Throwable) {
                        file?.delete()
                        cfFile?.delete()
                        // Checked exceptions are wrapped so the transactional block only rethrows
                        // unchecked ones. A failure propagates instead of producing a response.
                        throw if (t is RuntimeException) t else RuntimeException(t)
                    }
                    // Streaming happens outside the transaction. This object captures file and
                    // fileName and writes them when the framework calls doAction.
                    return@transactional object : ResponseAction {
                        override fun doAction(response: HttpServletResponse) {
                            // For a workflow named "tracker", the header gives filename
                            // "tracker.zip".
                            response.setHeader("Content-Disposition", "attachment;filename=\"$fileName$ext\"")
                            response.setContentLength(file!!.length().toInt())
                            response.contentType = "application/zip"
                            FileInputStream(file).use { input ->
                                IOUtils.copy(input, response.outputStream)
                            }
                            // If the immediate delete fails, the file is left to be removed when
                            // the JVM exits.
                            file?.let {
                                if (!it.delete()) {
                                    it.deleteOnExit()
                                }
                            }
                        }
                    }

                }

    }

    /**
     * The companion object supplies a logger through KLogging.
     */
    companion object : KLogging()
}
