/*
 * Serves the admin/workflows REST collection, which lists, imports, creates, exports and repairs
 * workflow plugins. Listing builds a PluginsFilter from the current request's parameters, asks
 * availablePluginsProvider for matching plugins, wraps each one and applies security. Import
 * copies the first multipart part to a temp file, hands it to XdPlugin.import, logs a statistics
 * event by language and deletes the file. Export writes the plugin to a temp zip and streams it
 * back, deleting the zip after sending. Reading needs UPDATE_PROJECT or ADMIN_READ_APP, and every
 * change needs UPDATE_PROJECT or ADMIN_UPDATE_APP.
 */
package jetbrains.charisma.workflow.gaprest

import java.io.File
import java.io.IOException
import java.util.Locale

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import javax.ws.rs.core.StreamingOutput
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.main.size
import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.gaprest.PredefinedScriptsRestoreStatus
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.`import`
import jetbrains.youtrack.scripts.persistent.zipToFile
import jetbrains.youtrack.scripts.service.availablePluginsProvider
import jetbrains.youtrack.scripts.service.PluginsFilter
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlin.reflect.KClass
import kotlin.sequences.Sequence

import org.apache.commons.fileupload.servlet.ServletFileUpload
import org.apache.commons.io.IOUtils

@Path("admin/workflows")
class WorkflowsResource : XodusRootEntitySequenceResource(gapStoreProvider, XdPlugin, defaultSecurityFilter) {

    companion object {
        /**
         * Reads the current gapRequest, so with no request every field is null and languages is
         * empty. A "language:" clause inside the first "query" value takes priority over the
         * separate "language" parameters. Unknown language names fail with 400. isCustom and
         * showAsApp use strict parsing, so a value like "yes" becomes null, meaning no filter.
         * debug is true only for "true" in any case, and false otherwise.
         */
        fun getWorkflowFilterFromReq(): PluginsFilter {
            // Languages come either from "language:" in the query or from the "language" parameters
            val languages =
                (gapRequest?.getParameterValues("query")
                    ?.first()
                    ?.takeIf { it.contains("language:", ignoreCase = true) }
                    ?.let {
                        // The whole query is lowercased and cut after the first "language:",
                        // stopping at "&" or a space. For example, "state language:JS,Visual
                        // other" gives "js,visual", which splits into ["js", "visual"].
                        it.lowercase(Locale.ROOT).substringAfter("language:").substringBefore("&").substringBefore(" ").split(",")
                    }
                    ?: gapRequest?.getParameterValues("language")?.flatMap { it.split(",") })?.map {
                    XdPackageLanguage.fromString(it) ?: throw BadRequestException("Unknown package language: $it")
                } ?: emptyList()

            return PluginsFilter(
                name = gapRequest?.getParameterValues("name")?.first(),
                languages = languages,
                isCustom = gapRequest?.getParameterValues("isCustom")?.first()?.toBooleanStrictOrNull(),
                showAsApp = gapRequest?.getParameterValues("showAsApp")?.first()?.toBooleanStrictOrNull(),
                isDebugModeOn = gapRequest?.getParameterValues("debug")?.first()?.toBoolean() ?: false
            )
        }
    }

    /**
     * Injected per request by the JAX-RS container.
     */
    @Context
    lateinit var uriInfo: UriInfo

    override fun getBaseType(): KClass<out DatabaseEntity> = Workflow::class

    override fun wrap(entity: Entity): DatabaseEntity = XodusDatabase.wrap(Workflow::class.java, entity)

    /**
     * Guards reads of the collection: either project-update or app-read permission is enough.
     */
    override fun assertAccess() {
        val user = loggedInUser
        assertAccess(security.hasPermission(user, Permission.UPDATE_PROJECT) || security.hasPermission(user, Permission.ADMIN_READ_APP))
    }

    /**
     * Guards updates; app-read alone is not enough here, unlike assertAccess.
     */
    override fun assertUpdateAccess() {
        val user = loggedInUser
        assertAccess(security.hasPermission(user, Permission.UPDATE_PROJECT) || security.hasPermission(user, Permission.ADMIN_UPDATE_APP))
    }

    /**
     * The entity must be a Workflow, otherwise the cast throws. A workflow with a widget or HTTP
     * handler needs ADMIN_UPDATE_APP, so UPDATE_PROJECT alone cannot delete it. Every workflow
     * must also pass canDelete.
     */
    override fun assertDeleteAccess(entity: DatabaseEntity?) {
        entity as Workflow
        val user = loggedInUser
        if (entity.hasWidgetOrHttp) {
            assertAccess(security.hasPermission(user, Permission.ADMIN_UPDATE_APP))
        }
        assertAccess(
            entity.canDelete() && (security.hasPermission(user, Permission.UPDATE_PROJECT)
                    || security.hasPermission(user, Permission.ADMIN_UPDATE_APP))
        )
    }

    /**
     * The query argument is ignored; filtering comes only from request parameters. Marketplace
     * plugins are always excluded and scripting-API plugins are always included, whatever the
     * request says.
     */
    override fun filterAll(query: String?): Sequence<DatabaseEntity> {
        return getWorkflowFilterFromReq().apply {
            this.fromMarketplace = false
            this.withScriptingApi = true
        }
            .let { availablePluginsProvider.getAvailablePlugins(it) }
            .map(WorkflowsResourceFilterAllClosure)
            .applySecurity()
    }

    /**
     * Streaming parser: parts are read straight from the request body as the iterator advances,
     * not buffered up front.
     */
    private val fileUpload = ServletFileUpload()

    /**
     * Exposes the predefined-scripts restore status as a single-value sub-resource.
     */
    @Path("restoreStatus")
    fun restoreStatus(): Resource<PredefinedScriptsRestoreStatus> {
        return SingleValueWithSubResources(PredefinedScriptsRestoreStatus())
    }

    @POST
    @Path("import")
    @Consumes("multipart/form-data")
    fun import(@Context request: HttpServletRequest): Response {
        // Only the first multipart part is read; any further parts are ignored.
        val items = fileUpload.getItemIterator(request)
        if (!items.hasNext()) {
            throw BadRequestException("No files uploaded for import")
        }
        val item = items.next()
        // The client's file name is required because it is passed to XdPlugin.import with the
        // archive.
        if (item.name == null) {
            throw BadRequestException("Workflow archive file name is missing from Content-Disposition")
        }
        val archive: File = File.createTempFile(
            "youtrack-", "-workflow-import.tmp"
        )
        // The upload is copied in full to disk first, because import works on a File, not a
        // stream.
        item.openStream().use { input -> archive.outputStream().use { IOUtils.copy(input, it) } }
        try {
            val imported: XdPlugin = XdPlugin.import(item.name, archive)
            if (imported.language == XdPackageLanguage.VISUAL) {
                statisticsService.logServerEvent(ServiceLocator.getBean("visualWorkflowImportedFeature") as StatisticsProvider)
            } else if (imported.language == XdPackageLanguage.JS) {
                statisticsService.logServerEvent(ServiceLocator.getBean("jsWorkflowImportedFeature") as StatisticsProvider)
            }
            // 201 when the import made a new plugin, 200 when it replaced an existing one.
            return Response.status(if (imported.loadedAsNew) Response.Status.CREATED else Response.Status.OK)
                .entity(XodusDatabase.wrap(Workflow::class.java, imported.entity)).build()
        } catch (e: SecurityException) {
            // Security failures from the import become 403; I/O failures become 400 with the same
            // message.
            throw ForbiddenException(e.message)
        } catch (e: IOException) {
            e.printStackTrace()
            throw BadRequestException(e.message)
        } finally {
            // Runs on success and failure alike, so the temp archive is removed once the import
            // has finished.
            archive.delete()
        }
    }

    /**
     * Creates the entity through the base class, then logs a creation event. Languages other than
     * VISUAL and JS, or entities that are not XdPlugin, log nothing.
     */
    override fun doCreate(entity: DatabaseEntity): DatabaseEntity {
        return super.doCreate(entity).also { newEntity ->
            when ((newEntity.xdEntity as? XdPlugin)?.language) {
                XdPackageLanguage.VISUAL -> statisticsService.logServerEvent(ServiceLocator.getBean("visualWorkflowCreatedFeature") as StatisticsProvider)
                XdPackageLanguage.JS -> statisticsService.logServerEvent(ServiceLocator.getBean("jsWorkflowCreatedFeature") as StatisticsProvider)
            }
        }
    }

    @POST
    @Path("fix")
    @Consumes("application/json")
    fun fixProblems(problemsToFix: List<RuleProblem>) {
        // Same permission rule as assertUpdateAccess, checked here because this endpoint does not
        // go through it.
        val user = loggedInUser
        assertAccess(security.hasPermission(user, Permission.UPDATE_PROJECT) || security.hasPermission(user, Permission.ADMIN_UPDATE_APP))

        // Problems are looked up among the currently loaded validation problems, matched by id.
        val problems: Iterable<ValidationProblem> =
            loadedPluggableObjectsLocal.validationProblems

        problemsToFix.forEach { problemToFix ->
            val problem = problems.firstOrNull { problem ->
                problem.id == problemToFix.id
            } ?: throw NotFoundException("Workflow problem with id ${problemToFix.id} is nowhere to be found")

            // A problem is fixed only if the user may apply every one of its quick fixes. If even
            // one is not permitted, the request is refused with 403 and none of that problem's
            // fixes run.
            if (problem.permittedFixes.size != problem.quickFixes.size) {
                throw ForbiddenException("Not allowed to apply the fix for the workflow problem ${problem.id}")
            }

            problem.permittedFixes.forEach { fix ->
                fix.apply()
            }
        }
    }

    @GET
    @Path("jetbrains/{name}")
    @Produces("application/zip")
    fun getProvidedZip(@PathParam("name") name: String): Response {
        // For example, name "default-visibility" is looked up as "@jetbrains/default-visibility".
        return createZip("@jetbrains/$name")
    }

    /**
     * First tries the id as a plugin id. If no plugin matches, the base class lookup handles it.
     */
    override fun getElementById(id: String): Any {
        val workflowResource = XdPlugin.find(id)
            ?.let { plugin -> getElementResource(XodusDatabase.wrap(Workflow::class.java, plugin.entity)) }
        return workflowResource ?: super.getElementById(id)
    }

    /**
     * Every single workflow is served through this closure, including those found by
     * getElementById.
     */
    override fun getElementResource(element: DatabaseEntity): Any = WorkflowsResourceGetElementResourceClosure(element, this)

    /**
     * The id is compared to workflow names ignoring case, among entities that pass the closure
     * filter. The first match wins, and no match raises elementNotFound.
     */
    fun createZip(id: String): Response {
        val workflow = getAll().filter(WorkflowsResourceCreateZipWorkflowClosure)
            .firstOrNull { (it as Workflow).name.equals(id, ignoreCase = true) }
            ?: throw elementNotFound(id)
        workflow as Workflow
        val tempFile = File.createTempFile("youtrack-", "-workflow-export.zip")
        try {
            workflow.xdEntity.zipToFile(tempFile)
        } catch (e: Throwable) {
            // If zipping fails, the partial file is deleted now, or at JVM exit if deletion fails.
            // Checked errors are wrapped in RuntimeException.
            if (!tempFile.delete()) {
                tempFile.deleteOnExit()
            }
            throw e as? RuntimeException ?: RuntimeException(e)
        }

        // the zip is removed once it is sent
        return Response.ok(StreamingOutput { output -> try { tempFile.inputStream().use { it.copyTo(output) } } finally { tempFile.delete() } })
            .header("Content-Disposition", "attachment; filename=\"${workflow.name}.zip\"")
            .build()
    }
}
