/*
 * Base of the visitors that turn script objects into model values, each visitor serving a set of
 * registry keys. The visiting context holds the rule name and a dotted path that prefixes property
 * names. It passes nested objects to other visitors through the registry.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException

abstract class ObjectVisitor<T, O : Any>(val keys: Set<String>) {
    abstract fun visit(o: O, ctx: VisitingContext): T

    class VisitingContext(val ruleName: String, val isRefreshing: Boolean = false) {
        private var currentPath: String = ""

        val scriptFullName: String get() = ruleName

        fun visit(visitorKey: String, o: Any): Any? =
                objectVisitors.get(visitorKey).visit(o, this)

        /**
         * Example: path "a" with suffix "b" gives "a.b" during the nested visit, and an empty
         * suffix leaves the path as is.
         */
        fun visit(visitorKey: String, o: Any, pathSuffix: String): Any? {
            val oldPath = currentPath
            if (pathSuffix.isNotEmpty()) {
                currentPath = currentWithDot() + pathSuffix
            }
            val result = visit(visitorKey, o)
            currentPath = oldPath
            return result
        }

        fun toFqn(name: String): String = "${currentWithDot()}$name"

        /**
         * Adds a dot unless the path is empty or already ends in one, so toFqn("x") gives "x",
         * "a.x" and "a.x" for the paths "", "a" and "a.".
         */
        private fun currentWithDot(): String =
                if (currentPath.isNotEmpty() && !currentPath.endsWith("."))
                    "$currentPath."
                else
                    currentPath
    }

    companion object {
        fun constructException(ruleName: String, message: String, vararg cause: Exception): LocalizedLogicException {
            return LocalizedLogicException(LocalizationObject("ObjectVisitor.Error_while_loading_script_for_rule_{0}_{1}", ruleName, message, cause))
        }
    }
}
