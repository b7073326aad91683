/*
 * Workflow extension functions that attach file content to issues, articles and their comments,
 * delete issue attachments, and read or replace an issue attachment's content. Each public add
 * function creates an empty attachment entity and passes it to the private init, or to
 * initFromBase64, which first decodes a base64 string into a stream. A closure passed along with
 * it links the attachment to its container. init fills in the name, charset and MIME type, copies
 * the stream to a temporary file, stores that file as the "content" blob and only then runs the
 * closure. The temporary file is removed five seconds after the transaction, or at once on
 * failure.
 */
package jetbrains.youtrack.workflow.api

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.util.DeferredIO
import jetbrains.exodus.util.IOUtil
import jetbrains.youtrack.article.persistent.getAttachments
import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.core.MimeTypeConverter
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiJsAcceptsJson
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.annotations.ApiJsType
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.persistent.getPersistentDataEnvironment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdBaseAttachment
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.attachment.Base64Attach
import jetbrains.youtrack.persistent.attachment.addAttachment
import jetbrains.youtrack.persistent.attachment.removeAttachment
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.wrappers.InputStreamWrapper

import org.apache.commons.io.IOUtils

/**
 * If the attachment has no issue, the call does nothing and the entity is not removed.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiSince("2018.1.40030")
@ApiDoc("Permanently deletes the attachment.")
fun XdIssueAttachment.delete() {
  issue?.let {
    removeAttachment(it, this)
  }
}

/**
 * Picks the overload by runtime type, so only XdIssue and XdArticle are supported and any other
 * XdProjectDocument subtype throws IllegalArgumentException. Both branches call the InputStream
 * overloads below.
 */
fun XdProjectDocument.addAttachment(content: InputStream, name: String, charset: String?, mimeType: String?): XdBaseAttachment =
  if (this is XdIssue)
    this.addAttachment(content, name, charset, mimeType)
  else if (this is XdArticle)
    this.addAttachment(content, name, charset, mimeType)
  else
    throw IllegalArgumentException("Unknown descendant of XdProjectDocument: ${this.javaClass.name}")


@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiSince("2019.2.53994")
@ApiDoc("Attaches a file to the issue.\nMakes `issue.attachments.isChanged` return `true` for the current transaction.")
@ApiDocReturns("The attachment that is added to the issue.")
@ApiVisualIgnore
fun XdIssue.addAttachment(@ApiDoc("The content of the file in binary or base64 form.") @ApiJsType("InputStream|String") content: InputStream,
                          @ApiDoc("The name of the file.") name: String,
                          @ApiDoc("The charset of the file. Only applicable to text files.") charset: String?,
                          @ApiDoc("The MIME type of the file.") mimeType: String?): XdIssueAttachment {
  // The entity is created before any content exists, so if init fails it must delete the entity
  // itself.
  val attachment = XdIssueAttachment.new(null)
  attachment.init(content, name, charset, mimeType) {
    // The two-argument addAttachment from the persistent attachment package links the attachment
    // to the issue. It runs inside init's try block, so a failure here also deletes the entity and
    // the temporary file.
    addAttachment(this, attachment)
  }
  return attachment
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiJsDocIgnore
@ApiDoc("Attaches a file to the article.\nMakes `article.attachments.isChanged` return `true` for the current transaction.\n@since 2020.2\n@param {InputStream|JsonForArticleAddAttachment|String} content The content of the file in binary or base64 form.")
@ApiDocReturns("The attachment that is added to the article.")
@ApiVisualIgnore
fun XdArticle.addAttachment(content: InputStream,
                            @ApiDoc("The name of the file.") name: String,
                            @ApiDoc("The charset of the file. Only applicable to text files.") charset: String?,
                            @ApiDoc("The MIME type of the file.") mimeType: String?): XdArticleAttachment {
  val attachment = XdArticleAttachment.new(null)
  attachment.init(content, name, charset, mimeType) {
    // Article attachments are linked from both sides: the attachment joins the article's
    // collection and gets its article back-reference.
    getAttachments(this).add(attachment)
    attachment.article = this
  }
  return attachment
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiSince("2020.6.3400")
@ApiDoc("Attaches a file to the issue comment.\nMakes `issue.attachments.isChanged` return `true` for the current transaction.")
@ApiDocReturns("The attachment that is added to the issue comment.")
@ApiVisualIgnore
fun XdIssueComment.addAttachment(@ApiDoc("The content of the file in binary or base64 form.") @ApiJsType("InputStream|String") content: InputStream,
                                 @ApiDoc("The name of the file.") name: String,
                                 @ApiDoc("The charset of the file. Only applicable to text files.") charset: String?,
                                 @ApiDoc("The MIME type of the file.") mimeType: String?): XdIssueAttachment {
  val attachment = XdIssueAttachment.new(null)
  // Unlike the issue overload, linking is left to the comment's own one-argument addAttachment.
  attachment.init(content, name, charset, mimeType) { this.addAttachment(attachment) }
  return attachment
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiJsDocIgnore
@ApiDoc("Attaches a file to the article comment.\nMakes `article.attachments.isChanged` return `true` for the current transaction.\n@since 2020.2.3400\n@param {InputStream|JsonForArticleCommentAddAttachment|String} content The content of the file in binary or base64 form.")
@ApiDocReturns("The attachment that is added to the article comment.")
@ApiVisualIgnore
fun XdArticleComment.addAttachment(@ApiDoc("The content of the file in binary form.") content: InputStream,
                                   @ApiDoc("The name of the file.") name: String,
                                   @ApiDoc("The charset of the file. Only applicable to text files.") charset: String?,
                                   @ApiDoc("The MIME type of the file.") mimeType: String?): XdArticleAttachment {

  val attachment = XdArticleAttachment.new(null)
  attachment.init(content, name, charset, mimeType) { this.addAttachment(attachment) }
  return attachment
}

/**
 * Base64 variant of the InputStream overload. It is hidden from the JS docs because the
 * InputStream overload already declares the InputStream|String parameter type.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiJsIgnore
fun XdIssue.addAttachment(content: String, name: String, charset: String?, mimeType: String?): XdIssueAttachment {
  val attachment = XdIssueAttachment.new(null)
  attachment.initFromBase64(content, name, charset, mimeType) {
    addAttachment(this, attachment)
  }
  return attachment
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiJsIgnore
fun XdArticle.addAttachment(content: String, name: String, charset: String?, mimeType: String?): XdArticleAttachment {
  val attachment = XdArticleAttachment.new(null)
  attachment.initFromBase64(content, name, charset, mimeType) {
    getAttachments(this).add(attachment)
    attachment.article = this
  }
  return attachment
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsIgnore
@ApiJsAcceptsJson
fun XdIssueComment.addAttachment(content: String, name: String, charset: String?, mimeType: String?): XdIssueAttachment {
  val attachment = XdIssueAttachment.new(null)
  attachment.initFromBase64(content, name, charset, mimeType) { this.addAttachment(attachment) }
  return attachment
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiJsAcceptsJson
@ApiJsIgnore
fun XdArticleComment.addAttachment(content: String, name: String, charset: String?, mimeType: String?): XdArticleAttachment {
  val attachment = XdArticleAttachment.new(null)
  attachment.initFromBase64(content, name, charset, mimeType) { this.addAttachment(attachment) }
  return attachment
}

/**
 * addToContainer runs last, after the blob and doInit, so a container never sees an attachment
 * without content.
 */
private fun XdBaseAttachment.init(content: InputStream, name: String, charset: String?, mimeType: String?, addToContainer: () -> Unit) {
  setNameAndExtension(name)
  this.charset = charset
  // A null mimeType falls back to a value derived from the file name; an explicit value, even a
  // wrong one, is kept as given.
  this.mimeType = mimeType ?: MimeTypeConverter.calculateMimeType(name)
  // The file is registered with the scripting context rather than created directly, so the context
  // also tracks it.
  val tmpFile = scriptingContextHolder.addTmpFile("attachment", ".blob")
  // This runs before the try, so an exception while copying propagates unchanged, without the
  // localized wrapper or the entity deletion.
  writeContentToFile(content, tmpFile)
  try {
    // The blob is read from the file, so the file has to outlive this call at least until the
    // transaction finishes; this is why deletion is deferred below.
    entity.setBlob("content", tmpFile)
    this.doInit(null)
    addToContainer()
    getPersistentDataEnvironment().executeTransactionSafeTask {
      // the temporary file is removed a few seconds after the transaction
      DeferredIO.getJobProcessor().queueIn(object : Job() {
        override fun execute() {
          // Runs on the DeferredIO job processor 5000 ms after being queued, not on the script's
          // thread.
          IOUtil.deleteFile(tmpFile)
        }
      }, 5000)
    }
  } catch (e: Exception) {
    // Removes the partly initialised entity so a failed call leaves no empty attachment behind.
    delete()
    IOUtil.deleteFile(tmpFile)
    log.logger.error(e, IssueAttachmentsWorkflowApiExtensionInitClosure2)
    // Callers always get the same localized error, with the original exception kept as its cause.
    throw LocalizedLogicException(LocalizationObject("IssueAttachmentsWorkflowApiExtension.Error_writing_attachment_content"), e)
  }
}

private fun XdBaseAttachment.initFromBase64(base64content: String, name: String, charset: String?, mimeType: String?, addToContainer: () -> Unit) {
  // A string that Base64Attach cannot parse yields null. This is reported with the same localized
  // message as a write failure but has no cause attached.
  val attach = Base64Attach.createFromString(base64content) ?: throw LocalizedLogicException(LocalizationObject("IssueAttachmentsWorkflowApiExtension.Error_writing_attachment_content"))
  // Only the decoded content from the Base64Attach is used; the name and MIME type still come from
  // the caller's arguments.
  this.init(attach.content, name, charset, mimeType, addToContainer)
}

/**
 * Returns null when the attachment has no content. Otherwise the raw stream is wrapped in
 * InputStreamWrapper before it is handed to the script.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The content of the file in binary form.")
@ApiSince("2019.2.53994")
@ApiVisualIgnore
fun XdIssueAttachment.getContent(): InputStream? =
  content?.let { InputStreamWrapper(it) }

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The Base64 representation of the attachment.")
@ApiSince("2021.2")
@ApiDocReturns("The attachment that is added to the article comment.")
@ApiVisualIgnore
fun XdIssueAttachment.getBase64Content(): String? {
  // Returns null both when there is no content and when Base64Attach.createFromStream returns
  // null. The encoding uses the attachment's stored name and mimeType.
  return content?.let { Base64Attach.createFromStream(it, name, mimeType)?.toBase64String() }
}

@ApiMethod(scopes = [ApiScope.WORKFLOW, ApiScope.PLUGIN])
@ApiVisualIgnore
fun XdIssueAttachment.setContent(content: InputStream?) =
  setContentWithLicenseCheck(content)

private fun writeContentToFile(content: InputStream, file: File) =
  content.use { BufferedOutputStream(FileOutputStream(file)).use { out -> IOUtils.copy(content, out).also { out.flush() } } }
