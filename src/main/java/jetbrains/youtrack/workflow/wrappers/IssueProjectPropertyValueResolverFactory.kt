/*
 * Specializes the document project property resolver factory for XdIssue, named "Issue".
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.core.persistent.issue.XdIssue
import org.springframework.stereotype.Service

@Service
class IssueProjectPropertyValueResolverFactory :
        DocumentProjectPropertyValueResolverFactory<XdIssue>("Issue")
