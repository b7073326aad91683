/*
 * Builds the context for running a stateless action rule and checks its optional user input
 * against the rule's declared input type before wrapping it for scripts. Input must be given
 * exactly when a declaration exists. Entities are wrapped, strings, periods and numbers pass
 * through unchanged, and any other type is rejected.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.meta.YPrimitiveType
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper

import kotlinx.dnq.XdEntity

import org.joda.time.Period

class ActionEventContext(target: XdEntity, rule: StatelessActionRule, project: XdProject, userInput: Any?) : EventContext(target, rule, project) {
    @get:PluginSandbox
    val userInputWrapper: Any?

    init {
        val userInputDeclaration = rule.userInputDeclaration
        when {
            userInput == null && userInputDeclaration != null -> throw IllegalArgumentException(
                "Rule ${rule.fqName} declares user input of type ${userInputDeclaration.type}, but no parameter is provided"
            )
            userInput != null && userInputDeclaration == null -> throw IllegalArgumentException(
                "Rule ${rule.fqName} declares no user input, but $userInput is provided"
            )
        }
        // Null only when no input is declared and none is given, since the checks above throw for
        // the other mismatches.
        userInputWrapper =
            if (userInputDeclaration == null || userInput == null) {
                null
            } else {
                // Instant and dateTime declarations are compared as long, so such input must
                // resolve to the type name long.
                val declaredType = when (userInputDeclaration.type) {
                    "instant" -> "long"
                    "dateTime" -> "long"
                    else -> userInputDeclaration.type
                }
                // Each branch pairs the input's type name with a deferred wrapper that runs only
                // after the type check. An unsupported type whose class name matches the
                // declaration still passes the check, then fails when wrapped.
                val (actualType, wrapInput) = when {
                    userInput is TransientEntity ->
                        userInput.type to { PersistentEntityWrapper.wrap(userInput, this) as Any? }
                    userInput is XdEntity ->
                        userInput.entity.type to { PersistentEntityWrapper.wrap(userInput, this) as Any? }
                    userInput is String || userInput is Period || userInput is Number ->
                        (YPrimitiveType.getRespectivePrimitiveTypeName(userInput.javaClass) ?: userInput.javaClass.name) to { userInput }
                    else -> userInput.javaClass.name to { throw IllegalArgumentException("Unsupported user input type ${userInput.javaClass.name}") }
                }
                if (actualType != declaredType) throw IllegalArgumentException("Rule ${rule.fqName} declares user input of type $declaredType, but one of type $actualType is provided")
                wrapInput()
            }
    }
}
