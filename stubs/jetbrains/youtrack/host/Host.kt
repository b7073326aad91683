// Stand-in for the host product's start: opens the in-memory store, creates the Spring context over the module
// and the stand-in's beans, raises the application lifecycle and serves the REST resources under /api.
package jetbrains.youtrack.host

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateListener
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.refactoring.runRefactorings
import jetbrains.youtrack.scripts.loader.PredefinedScriptPackagesLoader
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.FilterHolder
import org.eclipse.jetty.servlet.ServletHolder
import java.util.EnumSet
import javax.servlet.DispatcherType
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.servlet.ServletContainer
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AnnotationTypeFilter
import java.net.InetSocketAddress
import kotlin.system.exitProcess
import javax.ws.rs.Path
import javax.ws.rs.ext.Provider

val MODULE_PACKAGES = arrayOf("jetbrains.youtrack.workflow", "jetbrains.charisma.workflow")

/** The stand-in's own beans */
val HOST_PACKAGES = arrayOf("jetbrains.youtrack.host", "jetbrains.youtrack.scripts", "jetbrains.exodus.query.metadata")

class Host(private val port: Int? = null) {
    companion object : KLogging()

    lateinit var context: AnnotationConfigApplicationContext
        private set
    private var server: Server? = null

    fun start(): Host {
        TransientStoreContainer.store = TransientEntityStore()
        context = AnnotationConfigApplicationContext()
        context.scan(*MODULE_PACKAGES, *HOST_PACKAGES)
        // the module's older name of the cache of loaded rules
        context.registerAlias("loadedPluggableObjectsLocal", "loadedRulesLocal")
        // beans may look others up by name while they are created
        ServiceLocator.context = context
        context.refresh()
        transactional { XdUser.findByLogin("root") ?: XdUser.new { login = "root"; fullName = "Root" } }
        context.beanDefinitionNames.filter { name -> MODULE_PACKAGES.any { context.getType(name)?.name?.startsWith(it) == true } }
            .let { logger.info { "Module beans (${it.size}): ${it.sorted().joinToString()}" } }

        runRefactorings(context)
        lifecycleListeners().forEach { it.start() }
        context.getBeansOfType(PredefinedScriptPackagesLoader::class.java).values.forEach { loader ->
            try {
                transactional { loader.load() }
            } catch (e: Exception) {
                logger.error(e) { "Can't load the bundled packages of ${loader.type}" }
            }
        }
        // after the module's listeners, so that the changes rules make are recorded too
        TransientStoreContainer.store.addListener(IssueUpdates)
        ApplicationState.values().filter { it <= ApplicationState.RUNNING }.forEach { changeState(it) }
        port?.let { serve(it) }
        return this
    }

    private fun lifecycleListeners() = context.getBeansOfType(AppLifecycleListener::class.java).values

    private fun changeState(state: ApplicationState) {
        applicationStateHolder.set(state)
        lifecycleListeners().forEach { bean ->
            bean.javaClass.methods.filter { it.getAnnotation(OnApplicationState::class.java)?.value == state }.forEach { method -> transactional { method.invoke(bean) } }
        }
        context.getBeansOfType(ApplicationStateListener::class.java).values.forEach { it.changed(state) }
    }

    private fun serve(port: Int) {
        val resources = ResourceConfig().register(JacksonFeature::class.java)
        val beans = (context.getBeansWithAnnotation(Path::class.java) + context.getBeansWithAnnotation(Provider::class.java)).values
        beans.forEach { resources.register(it) }
        // resources and providers of the module that are not beans
        val scanner = ClassPathScanningCandidateComponentProvider(false).apply {
            addIncludeFilter(AnnotationTypeFilter(Path::class.java))
            addIncludeFilter(AnnotationTypeFilter(Provider::class.java))
        }
        MODULE_PACKAGES.flatMap { scanner.findCandidateComponents(it) }.map { Class.forName(it.beanClassName) }
            .filter { type -> beans.none { type.isInstance(it) } }.forEach { resources.register(it) }
        val handler = ServletContextHandler().apply {
            contextPath = "/"
            addFilter(FilterHolder(RequestFilter()), "/api/*", EnumSet.of(DispatcherType.REQUEST))
            addServlet(ServletHolder(ServletContainer(resources)), "/api/*")
        }
        server = Server(InetSocketAddress("127.0.0.1", port)).apply {
            this.handler = handler
            start()
        }
        logger.info { "Serving /api on http://127.0.0.1:$port" }
    }

    fun stop() {
        server?.stop()
        changeState(ApplicationState.APP_LIFECYCLE_STOP)
        lifecycleListeners().forEach { it.stop() }
        context.close()
    }
}

fun main() {
    val port = (System.getProperty("port") ?: System.getenv("PORT"))?.toInt() ?: 8080
    val host = try {
        Host(port).start()
    } catch (e: Exception) {
        Host.logger.error(e) { "Can't start" }
        exitProcess(1)
    }
    Runtime.getRuntime().addShutdownHook(Thread { host.stop() })
    Thread.currentThread().join()
}
