// Stand-in for the host product's application services: issue search, permission filters, application settings.
package jetbrains.charisma.persistent

import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.youtrack.api.application.ApplyEventMarker
import jetbrains.youtrack.context.SearchContext
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd
import org.joda.time.DateTimeZone
import java.util.Locale

val systemApplyEventMarker = ApplyEventMarker("system")

val xdLoggedInUser: XdUser get() = loggedInUser

fun <T> getCachedValue(name: String, producer: () -> T): T = jetbrains.youtrack.core.persistent.getCachedValue(name, producer)

object xdApplicationMetaData {
    val timezone: DateTimeZone get() = DateTimeZone.getDefault()
    val locale: Locale get() = Locale.ENGLISH
}

object permissions {
    fun excludeDraftsAndDeleted(issues: XdQuery<XdIssue>): XdQuery<XdIssue> = issues.filter { (it.isDraft eq false) and (it.deleted eq false) }

    /** The issues the user may read */
    fun apply(user: XdUser, issues: XdQuery<XdIssue>): XdQuery<XdIssue> =
        issues.filter { XdSearchingNode(jetbrains.youtrack.core.security.isAccessible(it, jetbrains.youtrack.core.security.Operation.READ, user)) }
}

class SearchResult(val documents: XdQuery<XdIssue>)

/**
 * A plain issue search: words separated by spaces, all of which must match. `Field: value` matches the value of a
 * custom field or a property (`project: SHORT` the project by its short name), `#value` any custom field value, and other words the summary or the description.
 * Values with spaces are put in braces: `State: {In Progress}`.
 */
object issueSearchParser {
    private val term = Regex("""([^\s:#{]+):\s*(\{[^}]*}|\S+)|#(\{[^}]*}|\S+)|(\{[^}]*}|\S+)""")

    private fun String.unbrace() = removePrefix("{").removeSuffix("}").trim()

    private fun valueMatches(value: Any?, expected: String): Boolean = when (value) {
        null -> false
        is Iterable<*> -> value.any { valueMatches(it, expected) }
        is XdEntity -> listOf("name", "login", "localizedName", "shortName").any { value.entity.getProperty(it)?.toString().equals(expected, ignoreCase = true) }
        else -> value.toString().equals(expected, ignoreCase = true)
    }

    private fun fieldValue(issue: XdIssue, name: String): Any? = getProjectCustomField(issue.project, name)?.prototype?.getValue(issue)
        ?: issue.entity.getProperty(name) ?: issue.entity.getLinks(name).map { it.toXd<XdEntity>() }.ifEmpty { null }

    fun parse(projects: List<XdProject>, query: String, context: SearchContext): SearchResult {
        val terms = term.findAll(query).toList()
        return SearchResult(XdIssue.filter { it.project isIn projects }.filter { issue ->
            XdSearchingNode(terms.all { t ->
                val (field, value, hashValue, word) = t.destructured
                when {
                    field.isNotEmpty() -> valueMatches(fieldValue(issue, field), value.unbrace())
                    hashValue.isNotEmpty() -> issue.project.let { p ->
                        jetbrains.charisma.customfields.persistence.getFields(p).asSequence().any { valueMatches(it.prototype.getValue(issue), hashValue.unbrace()) }
                    }
                    else -> listOf(issue.summary, issue.description).any { it?.contains(word.unbrace(), ignoreCase = true) == true }
                }
            })
        })
    }
}

private typealias XdSearchingNode = kotlinx.dnq.query.XdSearchingNode
