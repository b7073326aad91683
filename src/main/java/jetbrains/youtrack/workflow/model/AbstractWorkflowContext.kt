/*
 * Base scripting context for a workflow Rule, built with default eval params; subclasses supply
 * the project, and the related package is the plugin of the rule's plugin entry.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.sandbox.SimpleEvalParams

abstract class AbstractWorkflowContext(val rule: Rule) : AbstractScriptingContext(SimpleEvalParams()) {

    abstract val project: XdProject

    open override fun getRelatedPackage(): XdPlugin {
        return rule.xdPluginEntry.plugin
    }
}
