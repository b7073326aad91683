/*
 * Scripting context built on default SimpleEvalParams that also exposes a RulesRunner to whoever
 * holds the context.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.sandbox.SimpleEvalParams
import jetbrains.youtrack.workflow.ext.RulesRunner

class TransactionScopeContext(val rulesRunner: RulesRunner) : AbstractScriptingContext(SimpleEvalParams()) {}
