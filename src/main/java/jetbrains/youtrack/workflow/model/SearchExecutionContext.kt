/*
 * Carries a rule together with the project it runs against, and exposes that project through
 * ProjectAwarePluginContext.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.AbstractObjectAwareContext
import jetbrains.youtrack.scripts.model.ProjectAwarePluginContext

class SearchExecutionContext(rule: Rule, override val project: XdProject) :
    AbstractObjectAwareContext(rule), ProjectAwarePluginContext
