// Stand-in for the host product's request processing state: set by the start while it serves a request.
package jetbrains.youtrack.spring.controller

object BaseApplication {
    private val requests = ThreadLocal<javax.servlet.http.HttpServletRequest?>()

    fun <T> processing(request: javax.servlet.http.HttpServletRequest, block: () -> T): T {
        requests.set(request)
        try {
            return block()
        } finally {
            requests.remove()
        }
    }

    @JvmStatic
    fun isInsideRequestProcessing(): Boolean = requests.get() != null

    @JvmStatic
    fun getRequest(): javax.servlet.http.HttpServletRequest = requests.get() ?: error("Not inside a request")
}
