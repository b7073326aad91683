// Stand-in for the host product's business-rule exception: its message is shown to the user.
package jetbrains.youtrack.core

open class LogicException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
