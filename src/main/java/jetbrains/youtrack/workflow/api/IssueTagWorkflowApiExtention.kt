/*
 * Exposes an issue tag's stored name to workflow scripts through an annotated extension getter.
 */
package jetbrains.youtrack.workflow.api

import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.persistent.XdIssueTag

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The name of the tag.")
fun XdIssueTag.getName(): String = name
