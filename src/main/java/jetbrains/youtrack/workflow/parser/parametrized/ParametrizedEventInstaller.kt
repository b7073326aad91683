/*
 * Keeps a command prefix tree in step with stateless action rules that declare user input, so that
 * these actions can be typed as commands that take a parameter. install first adds the rules
 * already loaded, then listens for rules being added or removed. Each rule goes into the tree
 * under its event name and becomes a field node that carries the action, the input type and the
 * description. onLocaleChange moves entries that were stored under an old-locale key to the
 * current name.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import java.util.Locale

import jetbrains.charisma.parser.CategoryTreeKey
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.model.ScriptingObjectListener
import jetbrains.youtrack.workflow.model.ActionEvent
import jetbrains.youtrack.workflow.model.StatelessActionRule
import jetbrains.youtrack.workflow.persistent.getAttachedApplicableActionRules

import kotlinx.dnq.query.asSequence

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class ParametrizedEventInstaller(@Autowired categoryTreeKey: CategoryTreeKey)
    : PrefixTreeInstaller<StatelessActionRule, BaseFieldNode<ParametrizedActionField>>(categoryTreeKey), IPrefixTreeInstaller {

    override fun install() {
        // Rules that are already loaded are seeded before the listener is attached; the listener
        // then handles later changes.
        for ((_, scriptingObject) in loadedPluggableObjectsLocal.scriptingObjects) {
            val pluggableObject = scriptingObject.pluggableObject
            if (pluggableObject is StatelessActionRule && pluggableObject.userInputDeclaration != null) {
                addEvent(pluggableObject)
            }
        }
        loadedPluggableObjectsLocal.addObjectListener(object : ScriptingObjectListener {
            override fun addedObject(pluggableObject: PluggableObject) {
                if (pluggableObject is StatelessActionRule && pluggableObject.userInputDeclaration != null) {
                    addEvent(pluggableObject)
                }
            }

            override fun removedObject(pluggableObject: PluggableObject) {
                // There is no user-input check here, because the removal predicate matches nodes
                // by this rule's event, whatever the rule declares.
                if (pluggableObject is StatelessActionRule) {
                    removeEvent(pluggableObject)
                }
            }
        })
    }

    override fun createFieldValue(entity: StatelessActionRule, matchingStart: Int): BaseFieldNode<ParametrizedActionField>? {
        // Callers only pass rules whose userInputDeclaration is non-null, so the non-null
        // assertion holds on every path shown. The alias starts at matchingStart and is flagged as
        // a command.
        return BaseFieldNode(ParametrizedActionField(entity.event as ActionEvent, entity.userInputDeclaration!!.type, entity.userInputDeclaration?.description), FieldAlias(matchingStart, entity.event.name, AliasFlag.COMMAND))
    }

    // Re-registers parametrized actions whose key differs in the previous locale
    fun onLocaleChange(fromLocale: Locale, toLocale: Locale) {
        // A rule attached to several projects appears once per project, so distinct makes sure
        // each rule is re-registered only once.
        XdProject.all().asSequence()
                .flatMap { it.getAttachedApplicableActionRules() }
                .distinct()
                .filter {
                    val event = it.event as ActionEvent
                    // Only rules whose current key differs from their key in the old locale need
                    // moving; if the two are equal, the entry is left untouched.
                    it.userInputDeclaration != null && event.key != event.getKeyInLocale(fromLocale)
                }
                .forEach {
                    val event = it.event as ActionEvent
                    // The old entry was stored under the old-locale key, so it must be removed by
                    // that key before the rule is added under its current name.
                    removeEvent(event.getKeyInLocale(fromLocale), it)
                    addEvent(it)
                }
    }

    private fun addEvent(rule: StatelessActionRule) = add(rule)

    /**
     * Each rule has exactly one key, its event name, at offset 0.
     */
    override fun getKey(entity: StatelessActionRule): Iterable<Pair<String, Int>> = listOf(entity.event.name to 0)

    private fun removeEvent(rule: StatelessActionRule) = removeEvent(rule.event.name, rule)

    /**
     * The predicate matches by action, so other entries that share the same word stay in the tree.
     */
    private fun removeEvent(eventName: String, rule: StatelessActionRule) = remove(this.treeKey, eventName) {
        (it as? BaseFieldNode<*>)?.field?.let { field ->
            field is ParametrizedActionField && field.action == rule.event
        } == true
    }
}
