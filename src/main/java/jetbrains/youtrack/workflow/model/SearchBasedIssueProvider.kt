/*
 * Turns a search string, either fixed or produced by a script callable, into a query for issues in
 * a single project. The query is parsed under the logged-in user's search context.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.persistent.issueSearchParser
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.loggedInUser
import kotlinx.dnq.query.XdQuery
import org.graalvm.polyglot.Value

class SearchBasedIssueProvider : IssuesProvider {

  private val searchStringGetter: () -> String

  constructor(search: String) {
    searchStringGetter = { search }
  }

  constructor(search: Value) {
    // The callable runs again on every getIssuesQuery call, so each query uses whatever search
    // text it returns at that moment.
    searchStringGetter = { search.execute().asString() ?: "" }
  }

  override fun getIssuesQuery(project: XdProject): XdQuery<XdIssue> {
    val searchString = searchStringGetter()
    val searchCtx = contextFactory.createSearchContext(loggedInUser)
    return issueSearchParser.parse(listOf(project), searchString, searchCtx).documents
  }
}
