/*
 * Starts and tracks scheduled stateless rules as the scripting layer loads and unloads them. After
 * init registers this component as an object listener, addedObject starts each
 * StatelessOnScheduleRule and records it, and removedObject stops it and forgets it. stopRules
 * stops every recorded rule and then empties the map. ruleHasExecuted passes rule names on to an
 * optional execution listener.
 */
package jetbrains.youtrack.workflow.ext

import java.util.concurrent.ConcurrentHashMap

import javax.annotation.PostConstruct

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.scripts.model.LoadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.model.ScriptingObjectListener
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@LocalScoped
@Component("statelessOnScheduleRulesListener")
class StatelessOnScheduleRulesListener : ScriptingObjectListener {
    companion object : KLogging()

    @Autowired(required = false)
    var statelessRulesExecutionListener: StatelessRuleExecutionListener? = null

    @Autowired
    lateinit var loadedPluggableObjectsLocal: LoadedPluggableObjectsLocal

    /**
     * Used as a concurrent set: the value is always this listener, and only the keys matter.
     */
    private val loadedStatelessRules = ConcurrentHashMap<StatelessOnScheduleRule, StatelessOnScheduleRulesListener>()

    @PostConstruct
    fun init() {
        loadedPluggableObjectsLocal.addObjectListener(this)
    }

    fun stopRules() {
        loadedStatelessRules.entries.forEach {
            // A failing stop is only logged, so the remaining rules still get stopped before the
            // map is cleared.
            try {
                it.key.stop()
            } catch (e: Exception) {
                logger.error("Error while stopping rule [${it.key.name}]", e)
            }
        }
        loadedStatelessRules.clear()
    }

    override fun addedObject(pluggableObject: PluggableObject) {
        (pluggableObject as? StatelessOnScheduleRule)?.let { rule ->
            rule.start()
            loadedStatelessRules.put(rule, this)
        }
    }

    override fun removedObject(pluggableObject: PluggableObject) {
        (pluggableObject as? StatelessOnScheduleRule)?.let { rule ->
            rule.stop()
            loadedStatelessRules.remove(rule)
        }
    }

    fun ruleHasExecuted(ruleName: String?) {
        // Does nothing when no execution listener bean exists. A null name throws only when one
        // does, because the argument is not evaluated after a null safe call.
        statelessRulesExecutionListener?.ruleHasExecuted(ruleName!!)
    }
}
