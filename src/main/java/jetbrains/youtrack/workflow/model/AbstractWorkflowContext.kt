package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.scripts.sandbox.SimpleEvalParams

abstract class AbstractWorkflowContext(val rule: Rule) : AbstractScriptingContext(SimpleEvalParams()) {

    abstract val project: XdProject

    open override fun getRelatedPackage(): XdScriptPackage {
        return rule.xdScript.workflow
    }
}
