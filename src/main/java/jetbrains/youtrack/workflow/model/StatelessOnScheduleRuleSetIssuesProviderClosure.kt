/*
 * Exposes one rule's issuesProvider as a bound mutable property reference, reporting its name,
 * getter signature and owner class, and reading or writing through the rule passed to the
 * constructor.
 */
package jetbrains.youtrack.workflow.model

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class StatelessOnScheduleRuleSetIssuesProviderClosure(rule: StatelessOnScheduleRule) : MutablePropertyReference0(rule) {
  override fun getName(): String = "issuesProvider"

  /**
   * A JVM-style descriptor of the getter: no parameters, returning IssuesProvider.
   */
  override fun getSignature(): String = "getIssuesProvider()Ljetbrains/youtrack/workflow/model/IssuesProvider;"

  override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(StatelessOnScheduleRule::class.java)

  override fun get(): Any? {
    return (receiver as StatelessOnScheduleRule).issuesProvider
  }

  /**
   * Accepts null, but any non-null value that is not an IssuesProvider throws ClassCastException
   * before the rule changes.
   */
  override fun set(value: Any?) {
    (receiver as StatelessOnScheduleRule).issuesProvider = value as IssuesProvider?
  }
}
