/*
 * Lazily produces a container's rule by loading its script through the owner's loaded rules,
 * falling back to an erroneous rule if loading throws.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.workflow.model.Rule

internal class LoadedRulesLocalLazyRuleContainerRuleClosure2(private val container: LoadedRulesLocal.LazyRuleContainer) : () -> Rule {
    override fun invoke(): Rule {
        val script: XdScript = this.container.script
        var rule: Rule
        try {
            rule = container.owner.loadedRules.loadRule(script)
        } catch (e: Exception) {
            // a script that fails to load is kept as an erroneous rule
            rule = ErroneousRule(e, container.fqName)
        }
        container.ruleLoaded = container
        // Reached on both paths, so listeners are told about erroneous rules as well.
        container.owner.notifyListeners(rule) { listener, r -> listener.addedRule(r) }
        return rule
    }
}
