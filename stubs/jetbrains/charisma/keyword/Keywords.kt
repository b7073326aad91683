// Stand-in for the host product's keywords of the command parser: fields, the prefix trees of values and their
// factories, and the predefined `action` field.
package jetbrains.charisma.keyword

import jetbrains.charisma.parser.EntityValueTreeKey
import jetbrains.charisma.parser.ValueTreeKey
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.parser.api.PrefixIterator
import jetbrains.youtrack.parser.api.TreeKeyLocation
import java.util.Locale
import java.util.TreeMap

/** A field of commands, named by its aliases; commands order fields by their ordinal */
abstract class BaseField : IField {
    abstract fun getPresentation(): String

    open fun getAliases(): Iterable<FieldAlias> = listOf(FieldAlias(0, getPresentation(), AliasFlag.PRESENTATION, AliasFlag.COMMAND))

    open fun getOrdinal(): Int = 0

    open fun isMultivalue(): Boolean = false

    open fun getValueRequiredMessage(commandType: PredefinedCommandType?): String = "Value for ${getPresentation()} is required"

    override val isPrototyped: Boolean get() = false

    override val customFieldPrototype: Entity? get() = null
}

/** The field `action`: actions are given by their names alone, so it names no values itself */
object predefinedFieldAction : BaseField() {
    override fun getPresentation() = "action"

    override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> = emptyList()
}

interface IUserField {
    companion object {
        private val userTreeKey = EntityValueTreeKey(XdUser) { it.login }

        fun getUserTreeKeys(context: ICommandContext): List<ValueTreeKey<XdUser>> = listOf(userTreeKey)
    }
}

/** Values offered for fields that parametrized actions take */
interface ParametrizedActionValuesProvider {
    fun getSuggestValues(field: IField, prefix: String, projects: Collection<XdProject>, predicate: IPredicate): Sequence<Pair<IFieldValue<*>, String?>>

    /** The value the action gets for the value the user chose */
    fun findValue(presentation: String, id: String?, field: IField, projects: Collection<XdProject>, predicate: IPredicate): Any?
}

/** Values kept under lower-case words */
class PrefixTree<T : Any> : PrefixIterable<T> {
    private val words = TreeMap<String, MutableList<T>>()

    @Synchronized
    fun put(word: String, value: T) {
        words.getOrPut(word.lowercase(Locale.ROOT)) { mutableListOf() } += value
    }

    /** Removes the values under the word that match the predicate, or all of them */
    @Synchronized
    fun remove(word: String, predicate: ((Any) -> Boolean)?) {
        val key = word.lowercase(Locale.ROOT)
        words[key]?.let { values ->
            values.removeAll { predicate?.invoke(it) ?: true }
            if (values.isEmpty()) words.remove(key)
        }
    }

    override fun getNodesCount() = words.size

    @Synchronized
    private fun under(prefix: String, exactly: Boolean): List<T> =
        if (exactly) words[prefix].orEmpty().toList()
        else words.tailMap(prefix).entries.takeWhile { it.key.startsWith(prefix) }.flatMap { it.value }

    override fun prefixIterator() = object : PrefixIterator<T> {
        private val prefix = StringBuilder()

        override fun move(step: CharIterable): Boolean {
            step.forEach { prefix.append(it.lowercaseChar()) }
            return under(prefix.toString(), false).isNotEmpty()
        }

        override fun getValues(predicate: IPredicate?) = under(prefix.toString(), true).filter { predicate?.matches(it) ?: true }

        override fun getDescendantValues(predicate: IPredicate?) =
            under(prefix.toString(), false).asSequence().filter { predicate?.matches(it) ?: true }
    }
}

object prefixIterableFactory {
    fun <T : Any> createPrefixTree() = PrefixTree<T>()
}

object charIterableFactory {
    fun createCharSequenceIterable(text: String): CharIterable = object : CharIterable {
        override fun iterator() = text.iterator()
    }
}

/** The trees installed under their keys; a key of values found from the text reads its own tree */
object prefixTrees {
    private val trees = HashMap<PrefixIterableKey<*>, PrefixTree<*>>()

    private val data = object : IPrefixTreesData {
        override fun <T : Any> getTree(key: PrefixIterableKey<T>): PrefixIterable<T> =
            key.wrap(trees[key.lookupKey] ?: (key.lookupKey as? ValueTreeKey<*>)?.tree ?: PrefixTree<T>())
    }

    /** The keys of the installed trees */
    val installedKeys: List<PrefixIterableKey<*>> @Synchronized get() = trees.keys.toList()

    @Synchronized
    fun <T : Any> putTree(key: PrefixIterableKey<T>, tree: PrefixTree<T>, location: TreeKeyLocation, suggestLocation: TreeKeyLocation, owner: Any?) {
        trees[key] = tree
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun treeOf(key: PrefixIterableKey<*>): PrefixTree<Any> = trees.getOrPut(key) { PrefixTree<Any>() } as PrefixTree<Any>

    @Synchronized
    fun <T> read(block: (IPrefixTreesData) -> T): T = block(data)
}
