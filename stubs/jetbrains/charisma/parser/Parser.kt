// Stand-in for the host product's trees of values in commands: values found from the typed text (parsed, or
// looked up in the store), the tree of field names, and the trees of tags, groups and periods.
package jetbrains.charisma.parser

import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterator
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import org.joda.time.Period

/** A tree of the values the whole typed text stands for, found when the tree is read */
abstract class ValueTreeKey<T> : IdentityPrefixCollectionKey<IFieldValue<T>> {
    protected abstract fun find(text: String): List<IFieldValue<T>>

    val tree: PrefixIterable<IFieldValue<T>> = object : PrefixIterable<IFieldValue<T>> {
        /** No nodes are kept */
        override fun getNodesCount() = 0

        override fun prefixIterator() = object : PrefixIterator<IFieldValue<T>> {
            private val text = StringBuilder()

            override fun move(step: CharIterable) = true.also { step.forEach { text.append(it) } }

            override fun getValues(predicate: IPredicate?) = find(text.toString().trim()).filter { predicate?.matches(it) ?: true }

            override fun getDescendantValues(predicate: IPredicate?) = getValues(predicate).asSequence()
        }
    }
}

/** Values parsed from the text */
open class ParsedValueTreeKey<T : Any>(private val description: String, private val parse: (String) -> T?) : ValueTreeKey<T>() {
    override fun find(text: String): List<IFieldValue<T>> = listOfNotNull(parse(text)?.let { EntityFieldValue(it, text, description, 0) })
}

/** The entities of the type that the text names */
open class EntityValueTreeKey<T : XdEntity>(private val type: XdEntityType<T>, private val nameOf: (T) -> String?) : ValueTreeKey<T>() {
    override fun find(text: String): List<IFieldValue<T>> = type.all().asSequence()
        .filter { nameOf(it).equals(text, ignoreCase = true) }.map { EntityFieldValue(it, nameOf(it), type.entityType, 0) }.toList()
}

/** The tree of the fields commands name, by their aliases */
class CategoryTreeKey : IdentityPrefixCollectionKey<BaseFieldNode<*>>

/** Periods such as `1w 2d 3h 30m` */
class PeriodTreeKey : ParsedValueTreeKey<Period>("period", { text ->
    Regex("""(?:(\d+)w)?(?:(\d+)d)?(?:(\d+)h)?(?:(\d+)m)?""").matchEntire(text.replace(" ", "").lowercase()).takeIf { text.isNotBlank() }
        ?.destructured?.let { (w, d, h, m) -> Period(0, 0, w.toIntOrNull() ?: 0, d.toIntOrNull() ?: 0, h.toIntOrNull() ?: 0, m.toIntOrNull() ?: 0, 0, 0) }
})

val tagTreeKey = EntityValueTreeKey(XdIssueTag) { it.name }

val userGroupTreeKey = EntityValueTreeKey(XdUserGroup) { it.name }
