// Stand-in for the host product's prefix trees of the command parser: values kept under words, read by moving
// along the characters a user typed.
package jetbrains.youtrack.parser.api

/** Characters typed by a user */
interface CharIterable : Iterable<Char>

interface IPredicate {
    fun matches(value: Any): Boolean
}

interface PrefixIterator<T : Any> {
    /** Moves along the characters; false when no word of the tree starts with the characters moved so far */
    fun move(step: CharIterable): Boolean

    /** The values under exactly the characters moved so far */
    fun getValues(predicate: IPredicate?): Iterable<T>

    /** The values under the words that start with the characters moved so far */
    fun getDescendantValues(predicate: IPredicate?): Sequence<T>
}

interface PrefixIterable<T : Any> {
    fun getNodesCount(): Int
    fun prefixIterator(): PrefixIterator<T>
}

/** Names a tree: the tree kept under [lookupKey], as [wrap] turns it into the tree of this key */
interface PrefixIterableKey<T : Any> {
    val lookupKey: PrefixIterableKey<*> get() = this

    fun wrap(iterable: PrefixIterable<*>): PrefixIterable<T>
}

/** A key that reads its own tree as it is */
interface IdentityPrefixCollectionKey<T : Any> : PrefixIterableKey<T> {
    @Suppress("UNCHECKED_CAST")
    override fun wrap(iterable: PrefixIterable<*>): PrefixIterable<T> = iterable as PrefixIterable<T>
}

interface IPrefixTreesData {
    fun <T : Any> getTree(key: PrefixIterableKey<T>): PrefixIterable<T>
}

/** Where a tree is looked in when a command is parsed; one place here */
enum class TreeKeyLocation { NORMAL }
