package jetbrains.youtrack.workflow.checker

import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.scripts.wrappers.ValueResolveUtil
import jetbrains.youtrack.workflow.model.Rule

val enumFieldCompatibleTypes = setOf("State", "ProjectVersion", "Build", "OwnedField")

fun getTypeChecker(rule: Rule, resolveUtil: ValueResolveUtil, listener: TypeProblemListener): TypeChecker =
        getTypeChecker(rule.xdScript.workflow, resolveUtil, listener)

fun getTypeChecker(workflow: XdScriptPackage, resolveUtil: ValueResolveUtil, listener: TypeProblemListener): TypeChecker {

    return if (workflow.isMpsPackage)
        MpsTypeChecker(listener, resolveUtil)
    else
        TypeChecker(listener, resolveUtil)
}
