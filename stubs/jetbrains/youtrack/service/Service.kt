// Stand-in for the host product's refusal of HTTP requests to hosts that are not allowed.
package jetbrains.youtrack.service

class ConnectionToRemoteHostNotAllowedException(message: String) : java.io.IOException(message)
