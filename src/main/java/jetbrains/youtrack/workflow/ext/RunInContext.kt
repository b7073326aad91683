/*
 * Runs code inside a Rhino Context and evaluates workflow scripts there. loadMpsRule calls eval,
 * which uses runInContext to enter and leave the context. eval builds a fresh standard scope,
 * loads the initial script, evaluates the given script and passes the scope and result to a
 * callback. Any failure is reshaped by handleException.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.scripts.model.loadInitialScript
import jetbrains.youtrack.scripts.persistent.ScriptingContextFactory
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.persistent.workflowContextFactory
import org.mozilla.javascript.Context
import org.mozilla.javascript.JavaScriptException
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.WrappedException

/**
 * Context.exit in the finally block pairs with the enter even when r throws.
 */
fun <T> runInContext(contextFactory: ScriptingContextFactory? = null, r: () -> T): T {
    (contextFactory ?: workflowContextFactory).enterContext()
    try {
        return r()
    } finally {
        Context.exit()
    }
}

fun assertContextExists() {
    assert(Context.getCurrentContext() != null)
}

/**
 * A JavaScriptException that carries a Throwable yields that Throwable, and otherwise the
 * exception itself is returned. A WrappedException is unwrapped, so a wrapped IOException comes
 * back as RuntimeException(IOException).
 */
fun handleException(e: Throwable): RuntimeException {
    val insideJs = when (e) {
        is JavaScriptException -> {
            val value = when (val actual = e.value) {
                is NativeJavaObject -> actual.unwrap()
                else -> actual
            }

            when (value) {
                is Throwable -> value
                else -> return e
            }
        }
        else -> null
    }

    val actual = insideJs ?: e

    return when (val ret = (if (actual is WrappedException) actual.wrappedException else actual) ?: actual) {
        is RuntimeException -> ret
        else -> RuntimeException(ret)
    }
}

internal fun <T> eval(
    script: String,
    scriptName: String,
    contextFactory: ScriptingContextFactory,
    process: ScriptableObject.(Any) -> T
): T = runInContext(contextFactory) {
    with(Context.getCurrentContext()) {
        try {
            initStandardObjects(null, false).let { scope ->
                loadInitialScript(scope)
                evaluateString(scope, script, scriptName, 1, null).let {
                    process(scope, it)
                }
            }
        } catch (e: Throwable) {
            throw handleException(e)
        }
    }
}!!

/**
 * After the script runs, the global rule is read from the same scope. A value of the wrong type
 * fails the cast and surfaces as a ClassCastException.
 */
internal fun loadMpsRule(script: String, scriptName: String, scriptingContextFactory: ScriptingContextFactory = workflowContextFactory): Rule =
    eval(script, scriptName, scriptingContextFactory) { _ ->
       (Context.getCurrentContext().evaluateString(this, "rule;", scriptName, 1, null) as NativeJavaObject).unwrap() as Rule
    }
