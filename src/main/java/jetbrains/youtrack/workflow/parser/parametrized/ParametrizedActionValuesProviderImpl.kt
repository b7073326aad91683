/*
 * Suggests and resolves values for parametrized action fields using the shared prefix trees.
 * `getSuggestValues` builds a command context limited to the given projects and walks each tree
 * key of the field. A key whose lookup key equals the injected issue-id key goes to an issue-id
 * search, filtered by the logged-in user's permissions. Every other key yields stored values found
 * below the typed prefix. `findValue` goes the other way: it reads the values stored exactly at
 * the typed presentation, picks one and returns what the action needs.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import javax.ws.rs.NotFoundException

import jetbrains.charisma.keyword.ParametrizedActionValuesProvider
import jetbrains.charisma.keyword.charIterableFactory
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.keyword.issue.IssueIdFieldValue
import jetbrains.charisma.keyword.issue.IssueIdSuggestService
import jetbrains.charisma.keyword.issue.IssueIdTreeKey
import jetbrains.charisma.persistent.permissions
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestable
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.api.PrefixIterableKey

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("parametrizedActionValuesProvider")
class ParametrizedActionValuesProviderImpl : ParametrizedActionValuesProvider {
    /**
     * Injected by Spring; it must be set before either public method runs, since both compare tree
     * keys against it.
     */
    @Autowired
    lateinit var issueIdTreeKey: IssueIdTreeKey

    override fun getSuggestValues(field: IField, prefix: String,
                                  projects: Collection<XdProject>, predicate: IPredicate): Sequence<Pair<IFieldValue<*>, String?>> {
        // The selected projects decide which tree keys `field.getTreeKeys` returns and which
        // projects `LocalContext` sees.
        val context = contextFactory.createCommandContext(loggedInUser).also {
            it.selectedProjects = projects
        }
        return prefixTrees
                .read { data: IPrefixTreesData ->
                    sequence<Pair<IFieldValue<*>, String?>> {
                        // Shared across all tree keys, so a value found under several keys is
                        // yielded only once. Issue-id suggestions bypass this set.
                        val suggested = hashSetOf<Suggestable>()
                        for (key in field.getTreeKeys(context)) {
                            // The safe cast turns any other key type into null, which never equals
                            // the issue key, so such keys take the prefix-tree branch.
                            if ((key as? ActionParameterKey<*>)?.lookupKey == issueIdTreeKey) {
                                getIssueSuggestions(prefix, context)
                            } else {
                                getSuggestions(key, prefix, predicate, data, suggested, context)
                            }
                        }
                    }
                }
    }

    private suspend fun SequenceScope<Pair<IFieldValue<*>, String?>>.getIssueSuggestions(prefix: String, context: ICommandContext) {
        // Only the first selected project scopes the id search; with no projects, null is passed.
        val issues = IssueIdSuggestService.getIssuesByIdSearch(prefix, context.projects.firstOrNull())
        // Issues the user may not see are dropped; each remaining issue's readable id becomes the
        // option text.
        permissions.apply(loggedInUser, issues).asSequence()
                .forEach { issue ->
                    yield((IssueIdFieldValue.IssueIdFieldValueImpl(issue) to issue.idReadable))
                }
    }

    private suspend fun SequenceScope<Pair<IFieldValue<*>, String?>>.getSuggestions(
            key: PrefixIterableKey<*>, prefix: String, predicate: IPredicate?,
            data: IPrefixTreesData, suggested: HashSet<Suggestable>, context: ICommandContext) {
        // The suggestion range 0 to `prefix.length` spans the whole prefix; for prefix "ab" it is
        // 0..2. A value enters `suggested` only when it yields a non-null suggestion, so a
        // rejected value can be retried under a later key.
        getDescendantValues(key, charIterableFactory.createCharSequenceIterable(prefix), predicate, data)
                .forEach { value ->
                    if (value is IFieldValue<*> && value !in suggested) {
                        value.getSuggestion(LocalContext(context.projects), prefix, 0, prefix.length)?.let {
                            suggested += value
                            yield(value to it.option)
                        }
                    }
                }
    }

    override fun findValue(presentation: String, id: String?, field: IField, projects: Collection<XdProject>,
                           predicate: IPredicate): Any? {
        val context = contextFactory.createCommandContext(loggedInUser).also {
            it.selectedProjects = projects
        }
        // With several candidates, pick the one whose entity id matches; non-entity values always match
        val value = getValues(context, field, charIterableFactory.createCharSequenceIterable(presentation), predicate).toList()
                .let { if (it.size == 1) it.first() else it.find { ((((it as? IFieldValue<*>)?.fieldValue as? XdEntity)?.xdId ?: id) == id) } ?: throw NotFoundException() }
        // An empty list, or several values with none matching, throws `NotFoundException`. Among
        // several matches, the first in list order wins. A failed `check` throws
        // `IllegalStateException`.
        check(value is ParametrizedActionValue<*>) { "Invalid value for found by $presentation" }
        // The value must also accept an executor for this field in this context before its action
        // value is returned.
        check(value.canCreateExecutor(context, null, field, false)) { "Cannot apply value found by $presentation" }
        return value.valueForAction
    }

    /**
     * Collects the non-null values stored exactly at the node for `pathInTree`, across every tree
     * key of the field, in key order.
     */
    private fun getValues(context: ICommandContext, field: IField,
                          pathInTree: CharIterable, predicate: IPredicate?): List<Any> {
        return prefixTrees.read { data ->
            field.getTreeKeys(context).flatMap { key ->
                data.getTree(key).prefixIterator().let { iterator ->
                    iterator.move(pathInTree)
                    iterator.getValues(predicate).filterNotNull()
                }
            }
        }
    }

    /**
     * Gives all values below the prefix node, or an empty sequence when the prefix is not in this
     * tree.
     */
    private fun getDescendantValues(treeKey: PrefixIterableKey<*>, pathInTree: CharIterable,
                                    predicate: IPredicate?, data: IPrefixTreesData): Sequence<Any> {
        data.getTree(treeKey).prefixIterator().let { iterator ->
            if (iterator.move(pathInTree)) {
                return iterator.getDescendantValues(predicate)
            }
        }
        return emptySequence()
    }
}
