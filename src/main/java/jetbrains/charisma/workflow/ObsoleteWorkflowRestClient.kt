/*
 * Deprecated workflow extension functions that let older workflow scripts send GET, POST, PUT and
 * DELETE requests and get the response back as text. The add functions stage headers, form fields
 * and URL parameters in three per-thread maps, and each staged value is used by the next request
 * made on the same thread. So the add calls must come before the matching do call on that thread.
 * buildUri empties the URL parameters, executeWithPayload empties the form fields and execute
 * empties the headers. Requests go through the client held by the workflowHttpClientFactory bean.
 */
package jetbrains.charisma.workflow

import java.net.URI
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.annotations.ApiKtIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.scripts.sandbox.ClientFactory
import kotlin.io.readText
import kotlin.io.use
import kotlin.text.Charsets
import mu.KLoggable
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpDelete
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpPut
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.StringEntity
import org.apache.http.message.BasicNameValuePair

private val loggable = object : KLoggable {
    override val logger = logger("jetbrains.charisma.workflow")
}
/**
 * The getter looks the bean up on every access, so each request reads the factory's current
 * client, including one rebuilt after a trust store change.
 */
private val clientFactory get() = ServiceLocator.getBean("workflowHttpClientFactory") as WorkflowHttpClientFactory

@Deprecated("A method used in old WFs. Do not use in your code.")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
@ApiKtIgnore
fun XdIssue.addHttpHeader(key: String, value: String) {
    // A repeated key overwrites the earlier value, so the last call for a key wins.
    headers.get()[key] = value
}

@Deprecated("A method used in old WFs. Do not use in your code.")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
@ApiKtIgnore
fun XdIssue.addHttpFormField(key: String, value: String) {
    formFields.get()[key] = value
}

@Deprecated("A method used in old WFs. Do not use in your code.")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
@ApiKtIgnore
fun XdIssue.addHttpRequestUrlParameter(key: String, value: String) {
    urlParameters.get()[key] = value
}

@Deprecated("A method used in old WFs. Do not use in your code.")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
@ApiKtIgnore
fun XdIssue.doHttpGet(url: String) = execute(HttpGet(buildUri(url)))

@Deprecated("A method used in old WFs. Do not use in your code.")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
@ApiKtIgnore
fun XdIssue.doHttpPost(url: String, payload: String) =
        executeWithPayload(HttpPost(buildUri(url)), payload)

@Deprecated("A method used in old WFs. Do not use in your code.")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
@ApiKtIgnore
fun XdIssue.doHttpPut(url: String, payload: String) =
        executeWithPayload(HttpPut(buildUri(url)), payload)

@Deprecated("A method used in old WFs. Do not use in your code.")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
@ApiKtIgnore
fun XdIssue.doHttpDelete(url: String) = execute(HttpDelete(buildUri(url)))

/**
 * Each thread gets its own empty map on first use, so values staged by one workflow thread never
 * leak into requests from another.
 */
private val headers = ThreadLocalMap()
private val formFields = ThreadLocalMap()
private val urlParameters = ThreadLocalMap()

/**
 * Staged form fields take precedence over the payload. If any are staged, the payload is ignored
 * and the body is URL-encoded; for example, fields a=1 and b=x y become a=1&b=x+y.
 */
private fun executeWithPayload(message: HttpEntityEnclosingRequestBase, payload: String): String {
    if (formFields.get().isEmpty()) {
        message.entity = StringEntity(payload, Charsets.UTF_8);
    } else {
        val list = formFields.get().entries.map { BasicNameValuePair(it.key, it.value) }
        message.entity = UrlEncodedFormEntity(list, Charsets.UTF_8)
        formFields.get().clear()
    }

    return execute(message)
}

private fun buildUri(uri :String) :URI {
    val builder = URIBuilder(uri)
    urlParameters.get().forEach { e -> builder.setParameter(e.key, e.value) }
    urlParameters.get().clear()
    return builder.build()
}

private fun execute(message: HttpRequestBase): String {
    // When HTTP is disabled, this fixed text is returned as the result and no request is sent.
    if (ClientFactory.DISABLE_HTTP) return "Workflow HTTP client is disabled"

    try {
        loggable.logger.info { "Performing workflow REST request to ${message.uri}" }
        headers.get().forEach { header -> message.setHeader(header.key, header.value) }
        // Headers are cleared before sending, so they are gone even if the request then throws.
        headers.get().clear()

        val response = clientFactory.client.execute(message)
        val entity = response.entity
        val statusLine = response.statusLine?.toString() ?: "<No response received>"

        // The result is the status line alone, or the status line, a newline and the body read as
        // UTF-8. For example, a 200 reply gives "HTTP/1.1 200 OK\n" followed by the body.
        return if (entity == null) {
            statusLine
        } else {
            response.entity.content.bufferedReader(Charsets.UTF_8).use { statusLine + '\n' + it.readText() }
        }
    } finally {
        // Runs on success and on failure, so the pooled connection is always handed back.
        message.releaseConnection()
    }
}
