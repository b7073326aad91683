/*
 * Keeps the shared Apache HttpClient used by workflow REST requests. It builds the client on start
 * and rebuilds it whenever a TrustStorage entity is updated. Each build runs in a transaction and
 * reads the configured timeout. That timeout is applied to connecting, getting a pooled connection
 * and socket reads. The SSL context comes from the stored trust store, with a fallback to the
 * default factory if creating it fails. start must run before client is read, because reading an
 * unset lateinit property throws.
 */
package jetbrains.charisma.workflow

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.ssl.createSSLContext
import mu.KLogging
import org.apache.http.client.HttpClient
import org.apache.http.client.config.RequestConfig
import org.apache.http.conn.ssl.DefaultHostnameVerifier
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.message.BasicHeader

class WorkflowHttpClientFactory : AppLifecycleListener {

    /**
     * Volatile so request threads see a client that the listener replaces on another thread.
     */
    @Volatile
    lateinit var client : HttpClient

    private val eventMultiplexer: EventsMultiplexerProxy get() =
        ServiceLocator.getBean("eventsMultiplexerProxy") as EventsMultiplexerProxy

    // rebuilds the client whenever the stored trust store changes
    private val trustStoreListener = object : EntityAdapter<Entity>() {
        // Runs asynchronously after a trust store entity changes, so new connections use the
        // updated certificates.
        override fun updatedAsync(old: Entity, current: Entity) {
            client = createHttpClient()
        }
    }

    override fun start() {
        client = createHttpClient()
        eventMultiplexer.addListener("TrustStorage", trustStoreListener)
    }

    override fun stop() {
        eventMultiplexer.removeListener("TrustStorage", trustStoreListener)
    }

    private fun createHttpClient(): HttpClient {
        return transactional {
            val timeoutParameter = ConfigurationParameter.getParameter(TIMEOUT_PARAMETER)
            // The value is in milliseconds: "30000" gives 30 seconds for all three timeouts. A
            // missing parameter gives 15000, and a non-number such as "30s" logs a warning and
            // also gives 15000.
            val timeout = try {
                timeoutParameter?.toInt() ?: DEFAULT_TIMEOUT
            } catch (ex: NumberFormatException) {
                logger.warn { "Failed to parse workflow rest client timeout $timeoutParameter. Falling back to default." }
                DEFAULT_TIMEOUT
            }

            val config = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .build()

            // If this stays null, HttpClientBuilder uses its own default SSL socket factory.
            var factory: SSLConnectionSocketFactory? = null
            try {
                factory = SSLConnectionSocketFactory(createSSLContext(), DefaultHostnameVerifier())
            } catch (ex: Exception) {
                logger.warn("Can't create SSL socket factory for workflow rest client, falling back to a default one", ex)
            }

            // Every request carries this User-agent header by default.
            HttpClientBuilder.create()
                .setDefaultHeaders(listOf(BasicHeader("User-agent", "YouTrack workflow rest client")))
                .setSSLSocketFactory(factory)
                .setDefaultRequestConfig(config)
                .build()
        }
    }

    companion object : KLogging() {
        val TIMEOUT_PARAMETER = "jetbrains.youtrack.workflow.rest.timeout"
        val DEFAULT_TIMEOUT = 15 * 1000  // 15 seconds
    }
}
