// Stand-in for the host product's values and fields in prefix trees, and the installers that put them there.
package jetbrains.charisma.parser.filter

import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.api.PrefixIterableKey
import java.util.Locale

/** A value of a tree: an entity or a plain value, under its name */
open class EntityFieldValue<E>(entity: E, override val name: String?, val description: String, val matchingStart: Int) : IFieldValue<E> {
    override val fieldValue: E? = entity
    override val containsKeyWords: Boolean get() = false
    override val isPrimary: Boolean get() = true
    override val isUnintersectable: Boolean get() = false

    override fun getDisplayName(filterGroup: IField?, user: XdUser): String? = name

    override fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int): Suggestion? =
        name?.let { Suggestion(it, description) }?.also { specifySuggestion(context, it) }

    open fun specifySuggestion(context: LocalContext, suggestion: Suggestion) {}

    override fun isAccessible(context: IContext, user: XdUser) = true
    override fun matchesContext(context: ISearchContext) = true
    override fun shouldSuggest() = true
    override fun shouldSuggest(command: PredefinedCommandType?) = shouldSuggest()
    override fun getAloneField(): IField? = null
    override fun getRangeEndName(): String? = null

    /** The field the command names for the value, or else the field the value stands for alone */
    fun getCommandField(field: IField?): IField? = field ?: getAloneField()

    override fun equals(other: Any?) = other is EntityFieldValue<*> && other.javaClass == javaClass && other.fieldValue == fieldValue
    override fun hashCode() = fieldValue.hashCode()
}

/** A field in the tree of fields, under one of its aliases */
class BaseFieldNode<F : IField>(val field: F, val alias: FieldAlias)

/** Tells which fields are the fields of parametrized actions */
interface ParametrizedActionFieldPredicateProvider {
    fun getPredicate(): (BaseFieldNode<*>) -> Boolean
}

/** Puts values made from entities into the tree of the key, under the words of each entity's key */
abstract class PrefixTreeInstaller<E, V : Any>(val treeKey: PrefixIterableKey<*>) {
    open val name: String get() = javaClass.simpleName

    protected val prefixTrees get() = jetbrains.charisma.keyword.prefixTrees

    protected abstract fun getKey(entity: E): Iterable<Pair<String, Int>>

    protected abstract fun createFieldValue(entity: E, matchingStart: Int): V?

    fun add(entity: E) {
        getKey(entity).forEach { (word, start) -> createFieldValue(entity, start)?.let { prefixTrees.treeOf(treeKey).put(word, it) } }
    }

    /** Removes the values under the word that match the predicate, or all of them */
    fun remove(treeKey: PrefixIterableKey<*>, word: String, predicate: ((Any) -> Boolean)?) {
        prefixTrees.treeOf(treeKey).remove(word, predicate)
    }

    /** The text from each of its words on, lower-cased, with where it starts */
    fun splitWords(text: String, start: Int): Iterable<Pair<String, Int>> =
        Regex("""\S+""").findAll(text).map { text.substring(it.range.first).lowercase(Locale.ROOT) to start + it.range.first }.toList()
}
