/*
 * Abstract workflow rule that runs its handler inside runInContext and turns failures into
 * user-facing errors. handle calls the subclass's doHandle and, when it reports a run, records the
 * rule against the target in the current store transaction. wrapRuntimeException unwraps
 * script-engine host exceptions, then chooses what to do with the failure: return it unchanged,
 * drop it through the ignore handlers, build a localized message, or build an HTML message while a
 * request is being processed. Error texts name a contact person, who is the project leader, then
 * the plugin author, then root. Rules are equal and hashed by fullName alone.
 */
package jetbrains.youtrack.workflow.model

import java.util.Locale

import jetbrains.youtrack.api.workflow.WorkflowUILogicException
import jetbrains.youtrack.api.workflow.configuration.IgnoredRuleExceptionsHandler
import jetbrains.youtrack.api.workflow.configuration.ignoredRuleExceptionsHandlers
import jetbrains.youtrack.api.workflow.exceptions.UnknownFieldException
import jetbrains.youtrack.api.workflow.exceptions.WorkflowException
import jetbrains.youtrack.api.ring.ringDataStore
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.l10n.CompositeLocalizationObject
import jetbrains.youtrack.core.l10n.IdentityLocalizationObject
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.scripts.log.scriptsLogger
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.model.RequirementsContainer
import jetbrains.youtrack.scripts.model.getTransactionRuleChanges
import jetbrains.youtrack.scripts.model.registerRuleRun
import jetbrains.youtrack.scripts.persistent.AbstractScriptRunner
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.spring.controller.BaseApplication
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.workflow.persistent.WorkflowRuleRunner

import jetbrains.charisma.service.userService

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

import org.apache.commons.lang3.StringEscapeUtils
import org.graalvm.polyglot.PolyglotException

abstract class Rule(name: String) : PluggableObject(name), RequirementsContainer {
    /**
     * Must be assigned before isApplicableToType runs, since reading an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var targetType: String
    /**
     * Only the title setter assigns this, and only when the new title is a valid localization id;
     * any other value clears it.
     */
    private var titleLocalizationObject: LocalizationObject? = null

    open var requirements: List<TypeRequirement> = mutableListOf()

    /**
     * The getter prefers the localized text of a stored id over the raw value; for example,
     * setting "My rule" (not an id) leaves the object null, so the getter returns "My rule", and
     * setting null clears both.
     */
    open var title: String? = null
        get() {
            return titleLocalizationObject?.localizedMessage ?: field
        }
        set(value) {
            titleLocalizationObject = if (value != null && localizer.isValidLocalizationId(value)) LocalizationObject(value) else null
            field = value
        }

    // The runner bean is registered under the decapitalized simple class name
    override fun getRunner(): AbstractScriptRunner<*> {
        // Turns "WorkflowRuleRunner" into "workflowRuleRunner"; Locale.ROOT keeps the lowercasing
        // independent of the default locale, and the cast throws if the bean has another type.
        val name = WorkflowRuleRunner::class.java.simpleName
        return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as WorkflowRuleRunner
    }

    /**
     * Returns doHandle's result unchanged; the run is registered only when that result is true and
     * a store transaction with an environment transaction is active.
     */
    fun handle(event: Event, context: EventContext): Boolean {
        return runInContext {
            doHandle(event, context).also { ruleExecuted ->
                if (ruleExecuted) {
                    persistentEntityStore.currentTransaction?.environmentTransaction?.let {
                        it.registerRuleRun(context.target, this)
                    }
                }
            }
        }
    }

    /**
     * Subclasses return true when the rule actually executed, which is what makes handle record
     * the run.
     */
    protected abstract fun doHandle(event: Event, context: EventContext): Boolean

    /**
     * Returns null only when runtime errors are ignored globally; a WorkflowException is returned
     * before anything is logged at error level, so expected workflow failures only reach the trace
     * log.
     */
    internal fun wrapRuntimeException(e: RuntimeException, context: EventContext): LogicException? {
        // Unwrap host exceptions thrown through the script engine
        val ex = if (e is PolyglotException && e.isHostException) {
            // A host exception that is not a RuntimeException is wrapped, so the type checks below
            // see a RuntimeException.
            e.asHostException().let { it as? RuntimeException ?: RuntimeException(it) }
        } else {
            e
        }
        if (ex is WorkflowException) {
            logger.trace(ex.message)
            logCancelledRules(context, e)
            return ex
        }
        logger.error("Processing ${context.target.entity.type} ${context.targetReadableId}:\n${ex.message}", ex)
        // When errors are ignored, the target and the rule's fqName go to the ignore handlers and
        // no exception is returned.
        if (IgnoredRuleExceptionsHandler.areRuntimeErrorsIgnored()) {
            ignoredRuleExceptionsHandlers.handle(context.target, context.pluggableObject.fqName, ex)
            return null
        }
        logCancelledRules(context, ex)
        // Branch order: an empty context gets only the contact-the-owner message, a
        // LocalizedLogicException passes through, and anything else gets a header naming the rule
        // and the entity.
        return if (context.isEmpty()) {
            LocalizedLogicException(LocalizationObject("Rule.Contact_rule_owner_{0}_for_futher_information", getAuthorOrRoot().visibleNameWithEmail), ex)
        } else if (ex is LocalizedLogicException) {
            ex
        } else {
            val header = getRuntimeErrorHeader(context)
            if (BaseApplication.isInsideRequestProcessing()) {
                // Inside request processing the UI receives the HTML text built by
                // getUIErrorMessage; elsewhere a composite localized message is used: header,
                // newline, exception message plus ".", newline, contact line.
                WorkflowUILogicException(header.defaultMessage, getUIErrorMessage(ex, context), fqName, ex)
            } else {
                val l10nMessage = CompositeLocalizationObject()
                val newLine = IdentityLocalizationObject("\n")
                l10nMessage.append(header)
                l10nMessage.append(newLine)
                l10nMessage.append(IdentityLocalizationObject(ex.message + "."))
                l10nMessage.append(newLine)
                l10nMessage.append(LocalizationObject("Rule.Contact_rule_owner_{0}_for_futher_information", getAuthorOrRoot().visibleNameWithEmail))
                LocalizedLogicException(l10nMessage, ex)
            }
        }
    }

    /**
     * Unlike the event variant this never returns null: anything other than a WorkflowException is
     * wrapped with the rule's fqName and the project's display name.
     */
    protected fun wrapRuntimeException(e: RuntimeException, context: SearchExecutionContext): Exception {
        // Unwrap host exceptions thrown through the script engine
        val ex = if (e is PolyglotException && e.isHostException) {
            e.asHostException().let { it as? RuntimeException ?: RuntimeException(it) }
        } else {
            e
        }
        return if (ex is WorkflowException) {
            logger.trace(ex.message)
            ex
        } else {
            RuntimeException("Invocation of search function of rule $fqName failed when processing project ${context.project.displayName}", ex)
        }
    }

    /**
     * Entity types found in errorMessageIdPerEntityType get a two-argument message, for example
     * "IssueComment" with fqName and the readable id; any other type uses the generic id with the
     * type name as an extra argument.
     */
    private fun getRuntimeErrorHeader(context: EventContext): LocalizationObject {
        val entityType = context.target.entity.type
        return errorMessageIdPerEntityType[entityType]?.let {
            LocalizationObject(it, *arrayOf(fqName, context.targetReadableId))
        } ?: LocalizationObject("Rule.Workflow_rule_{0}_threw_an_exception_when_processing_entity_{1}_{2}", *arrayOf(fqName, entityType, context.targetReadableId))
    }

    private fun logCancelledRules(context: EventContext, ex: RuntimeException) {
        // Logs nothing without an active environment transaction, without recorded rule changes,
        // or when every entity's rule list is empty.
        persistentEntityStore.currentTransaction?.environmentTransaction?.let { txn ->
            val allExecutedInTransactionRules = txn.getTransactionRuleChanges()
            if (allExecutedInTransactionRules != null) {

                // Each entity becomes one line: its type, the readable id for project documents,
                // its xdId, and its rules joined by "; ". The "- " prefix goes once before the
                // whole joined text, and an empty result becomes null so nothing is logged.
                val executedInTransactionRules =
                        allExecutedInTransactionRules
                                .filterNot {
                                    it.value.isEmpty()
                                }
                                .map {
                                    "${it.key.entity.type}${(it.key as? XdProjectDocument)?.idReadable?.let { " $it" }.orEmpty()} (${it.key.xdId}): ${it.value.joinToString("; ", transform = RuleLogCancelledRulesExecutedInTransactionRulesClosure2x1)}"
                                }.ifEmpty {
                                    null
                                }?.joinToString(separator = "\n", prefix = "- ")

                if (executedInTransactionRules != null) {
                    val imposterScript = context.pluggableObject.fqName
                    // For targets that are not project documents the string ends with a trailing
                    // space, because the readable id falls back to "".
                    val entityStr = "${context.target.entity.type} ${context.target.xdId} ${(context.target as? XdProjectDocument)?.idReadable ?: ""}"
                    // Line of the rule script that raised the exception, if it is in the stack trace
                    val line = ex.stackTrace.firstOrNull { stackElement: StackTraceElement ->
                        stackElement.fileName?.contains(imposterScript) == true
                    }?.lineNumber
                    // With a line number the warning uses the closure that takes the line;
                    // otherwise the exception is also passed to warn as its own argument.
                    if (line != null) {
                        scriptsLogger.warn(RuleLogCancelledRulesClosure(imposterScript, ex, line, entityStr, executedInTransactionRules))
                    } else {
                        scriptsLogger.warn(ex, RuleLogCancelledRulesClosure2(imposterScript, ex, entityStr, executedInTransactionRules))
                    }
                }
            }
        }
    }

    internal abstract fun canReallyHandleEvent(event: Event, context: EventContext): Boolean

    /**
     * Evaluates RuleCanHandleEventClosure inside runInContext, the same wrapper that handle uses.
     */
    fun canHandleEvent(event: Event, context: EventContext) =
            runInContext(RuleCanHandleEventClosure(context, this, event))

    /**
     * Missing-field failures get a text explaining how to attach the field; every other failure
     * gets the generic workflow error text.
     */
    private fun getUIErrorMessage(e: RuntimeException, context: EventContext): String =
        if (e is UnknownFieldException) {
            getUnknownFieldErrorMessage(e, context)
        } else {
            getRuntimeErrorMessage(e, context)
        }

    /**
     * The exception message is HTML-escaped before it is embedded; the contact line is left out
     * when the contact person is the logged-in user.
     */
    private fun getRuntimeErrorMessage(e: RuntimeException, context: EventContext): String {
        val project = context.project
        val contact = getContactPerson(project)
        val workflowId = getWfIdForMessage(project)
        val msg = "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(e.message)}</span>"
        val os = arrayOf(workflowId, msg)
        return "<span style=\"font-weight: normal\">" + localizer.localizedMsg("Rule.Workflow_{0}_reports_error_{1}", *os) +
                "<br/>${if (contact != loggedInUserOrNull) getHtmlContact(contact) else ""}" +
                "</span>"
    }

    /**
     * Users who may UPDATE the project get a link to its workflow tab; others see the bold package
     * name with the escaped full name as a tooltip.
     */
    private fun getWfIdForMessage(project: XdProject) =
            if (project.isAccessible(Operation.UPDATE, loggedInUser)) getHtmlLinkToEditWorkflow(project)
            else "<span class=\"bold\" title=\"${StringEscapeUtils.escapeHtml4(fullName.toString())}\">${StringEscapeUtils.escapeHtml4(fullName.pkg)}</span>"

    private fun getUnknownFieldErrorMessage(e: UnknownFieldException, context: EventContext): String {
        val project = context.project
        val linkToEditWorkflows = getHtmlLinkToEditWorkflow(project)
        val linkToEditFields = getHtmlLinkToEditFields(project)
        // Issue fields are shown by bare name; other fields, and issue fields without a name, are
        // shown as "entityType.fieldName".
        val fieldDisplayName = (if (e.isIssueField) e.fieldName else null) ?: "${e.entityType}.${e.fieldName}"
        val os = arrayOf(
                getWfIdForMessage(project),
                "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(fieldDisplayName)}</span>, ",
                if (project.isAccessible(Operation.UPDATE, loggedInUser)) linkToEditFields
                else "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(project.name)}</span>")
        val message = localizer.localizedMsg("Rule.Workflow_{0}_requires_field_{1}that_is_not_attached_to_project_{2}", *os)
        // Project updaters are told how to fix the mismatch themselves; everyone else is told whom
        // to contact.
        val contactMessage =
                if (project.isAccessible(Operation.UPDATE, loggedInUser)) {
                    val os = arrayOf(linkToEditWorkflows, "<span class=\"bold\">${StringEscapeUtils.escapeHtml4(fieldDisplayName)}</span>", linkToEditFields)
                    localizer.localizedMsg("Rule.Detach_workflow_{0}_from_project_or_attach_custom_{1}_field_to_project_{2}", *os)
                } else {
                    getHtmlContact(getContactPerson(project))
                }

        return "<span style=\"font-weight: normal\">" + message + "<br/>" + contactMessage + "</span>"
    }

    /**
     * The whole relative href is escaped, so the "?tab=fields" query survives as an attribute
     * value.
     */
    private fun getHtmlLinkToEditFields(project: XdProject): String =
            "<a href=\"${StringEscapeUtils.escapeHtml4("admin/editProject/${project.getRingId()}" + "?tab=fields")}\">${StringEscapeUtils.escapeHtml4(project.name)}</a>"

    private fun getHtmlLinkToEditWorkflow(project: XdProject): String = """
            |<a title="${StringEscapeUtils.escapeHtml4(fullName.toString())}" href="${StringEscapeUtils.escapeHtml4("admin/editProject/${project.getRingId()}" + "?tab=workflow")}">
                |${StringEscapeUtils.escapeHtml4(fullName.pkg)}
            |</a>
            |""".trimMargin()

    // Falls back to the internal entity id when the Hub project id can't be resolved
    private fun XdProject.getRingId(): String =
            try {
                ringDataStore.getProjectRingId(this)
            } catch (e: Throwable) {
                null
            }
                    ?: this.entityId.toString()

    /**
     * The leader is used only if not removed and with a non-blank email; otherwise the
     * author-or-root fallback applies.
     */
    private fun getContactPerson(project: XdProject): XdUser {
        val leader = project.leader
        return if (!leader.isRemoved && !leader.email.isNullOrBlank()) {
            leader
        } else {
            getAuthorOrRoot()
        }
    }

    /**
     * A contact without an email is shown as an escaped name; with an email it becomes a mailto
     * link whose subject is the localized problem text naming the workflow package.
     */
    private fun getHtmlContact(contact: XdUser): String {
        val nameOrMailHref =
                if (contact.email.isNullOrBlank()) {
                    StringEscapeUtils.escapeHtml4(contact.fullName)
                } else {
                    val subj = localizer.localizedMsg("Rule.Problem_with_workflow", *arrayOf(fullName.pkg))
                    ("<a href=\"" + StringEscapeUtils.escapeHtml4("mailto:${contact.email}?subject=$subj") + "\">" + StringEscapeUtils.escapeHtml4(contact.fullName) + "</a>")
                }
        return localizer.localizedMsg("Rule.Contact_project_admin_{0}", *arrayOf(nameOrMailHref))
    }

    /**
     * The author is whoever last updated the plugin behind xdPluginEntry, which may be null.
     */
    private fun getAuthor() = xdPluginEntry.plugin.updatedBy

    /**
     * An author without a non-blank email is skipped in favour of root, so the returned contact is
     * never null.
     */
    private fun getAuthorOrRoot(): XdUser {
        val author = getAuthor()
        if (author != null && !author.email.isNullOrBlank()) {
            return author
        }
        return userService.root
    }

    /**
     * Both overloads below funnel into this open check, so a subclass that overrides it changes
     * all three.
     */
    open fun isApplicableToType(type: String): Boolean = type == targetType

    fun isApplicableToType(type: XdEntityType<*>): Boolean = isApplicableToType(type.entityType)

    fun isApplicableTo(entity: XdEntity): Boolean = isApplicableToType(entity.entity.type)

    /**
     * Two rules of different subclasses compare equal when their fullName matches; hashCode uses
     * the same key, keeping hashed collections consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Rule) return false

        return this.fullName == other.fullName
    }

    override fun hashCode(): Int {
        return fullName.hashCode()
    }

    override fun toString(): String {
        return "${javaClass.name}@$fullName"
    }

    companion object {
        /**
         * Keys are raw entity type names; types not listed here fall back to the generic header in
         * getRuntimeErrorHeader.
         */
        private val errorMessageIdPerEntityType = mapOf("Issue" to "Rule.Workflow_rule_{0}_threw_an_exception_when_processing_issue_{1}",
                "IssueComment" to "Rule.Workflow_rule_{0}_threw_an_exception_when_processing_issue_comment_{1}",
                "IssueAttachment" to "Rule.Workflow_rule_{0}_threw_an_exception_when_processing_issue_attachment_{1}",
                "Article" to "Rule.Workflow_rule_{0}_threw_an_exception_when_processing_article_{1}",
                "ArticleComment" to "Rule.Workflow_rule_{0}_threw_an_exception_when_processing_article_comment_{1}",
                "ArticleAttachment" to "Rule.Workflow_rule_{0}_threw_an_exception_when_processing_article_attachment_{1}")

        /**
         * PolyglotException and other RuntimeExceptions are returned unchanged; checked throwables
         * and errors are wrapped in a new RuntimeException.
         */
        fun handleException(e: Throwable): RuntimeException {
            return if (e is PolyglotException) {
                e
            } else {
                e as? RuntimeException
                        ?: RuntimeException(e)
            }
        }
    }
}
