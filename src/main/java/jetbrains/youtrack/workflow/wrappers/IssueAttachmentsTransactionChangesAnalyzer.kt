/*
 * Configures the generic reference-property transaction changes analyzer for issue attachments,
 * passing the attachment entity type, its issue reference and isAccessible.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType
import org.springframework.stereotype.Service

/**
 * The property array holds only metaData, given by its database name as resolved from the
 * attachment entity type.
 */
@Service
open class IssueAttachmentsTransactionChangesAnalyzer : ReferencePropertyTransactionChangesAnalyzer<XdIssueAttachment>(
  XdIssueAttachment.entityType,
  XdIssueAttachment::issue,
  arrayOf(XdIssueAttachment::metaData.getDBName(XdIssueAttachment::class.getEntityType())),
  ::isAccessible
)
