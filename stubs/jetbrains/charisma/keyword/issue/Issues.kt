// Stand-in for the host product's issue ids in commands: the tree of issues by their readable id.
package jetbrains.charisma.keyword.issue

import jetbrains.charisma.parser.ValueTreeKey
import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdSearchingNode
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

interface IssueIdFieldValue : IFieldValue<XdIssue> {
    class IssueIdFieldValueImpl(issue: XdIssue) : EntityFieldValue<XdIssue>(issue, issue.idReadable, "issue", 0), IssueIdFieldValue
}

class IssueIdTreeKey : ValueTreeKey<XdIssue>() {
    override fun find(text: String): List<IFieldValue<XdIssue>> =
        IssueIdSuggestService.getIssuesByIdSearch(text, null).asSequence().filter { it.idReadable.equals(text, true) }
            .map { IssueIdFieldValue.IssueIdFieldValueImpl(it) }.toList()
}

object IssueIdSuggestService {
    /** The issues whose readable id starts with the prefix, in the project if one is given */
    fun getIssuesByIdSearch(prefix: String, project: XdProject?): XdQuery<XdIssue> =
        XdIssue.filter { XdSearchingNode((project == null || it.project == project) && it.idReadable.startsWith(prefix, true)) }
}
