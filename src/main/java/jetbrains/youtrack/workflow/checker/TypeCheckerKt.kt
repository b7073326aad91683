/*
 * Picks the TypeChecker for a rule from the language of its workflow plugin. MPS workflows get
 * MpsTypeChecker with its name translation, and all other workflows get the base checker.
 * enumFieldCompatibleTypes lists the resolver types that an "EnumField" requirement accepts.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.wrappers.ValueResolveUtil
import jetbrains.youtrack.workflow.model.Rule

val enumFieldCompatibleTypes = setOf("State", "ProjectVersion", "Build", "OwnedField")

fun getTypeChecker(rule: Rule, resolveUtil: ValueResolveUtil, listener: TypeProblemListener): TypeChecker =
        getTypeChecker(rule.xdPluginEntry.plugin, resolveUtil, listener)

fun getTypeChecker(workflow: XdPlugin, resolveUtil: ValueResolveUtil, listener: TypeProblemListener): TypeChecker {

    return if (workflow.language == XdPackageLanguage.MPS)
        MpsTypeChecker(listener, resolveUtil)
    else
        TypeChecker(listener, resolveUtil)
}
