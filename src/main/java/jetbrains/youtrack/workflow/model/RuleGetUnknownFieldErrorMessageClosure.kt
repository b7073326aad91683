/*
 * Writes an HTML error message into a text builder, saying that a workflow rule needs a field the
 * project does not have, followed by a hint on what to do. Two localized templates are filled
 * through closures, one for each placeholder {0}, {1} and {2}, which append their markup to the
 * same builder in template order. Every branch depends on whether the logged-in user may UPDATE
 * the project. Such users get the edit-link strings; others get bold plain names and a contact
 * line instead. The whole message sits in one outer span whose indentation is raised at the start
 * and lowered at the end.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import webr.framework.function.HtmlStringUtil
import webr.framework.textBuilder.TBuilderContext

/**
 * The two link parameters are appended exactly as given, never through HtmlStringUtil.html, so
 * they must already be finished markup; fieldName and names read from rule and project are passed
 * through HtmlStringUtil.html.
 */
internal class RuleGetUnknownFieldErrorMessageClosure(private val rule: Rule,
                                                      private val project: XdProject,
                                                      private val linkToEditWorkflows: String,
                                                      private val fieldName: String,
                                                      private val linkToEditFields: String) : _FunctionTypes._void_P1_E0<TBuilderContext> {

    /**
     * Each call appends the full message again to the builder it is given.
     */
    override fun invoke(builderContext: TBuilderContext) {
        builderContext.appendIndent()
        builderContext.append("<span style=\"font-weight: normal\">")
        builderContext.appendNewLine()
        // Paired with the decreaseIndent before the closing span, so that the builder's indent
        // level is unchanged after the call.
        builderContext.increaseIndent()
        // The three closures below fill {0} (the workflow), {1} (the field) and {2} (the project).
        localizer.localizedMsgForTemplateContent("Rule.Workflow_{0}_requires_field_{1}that_is_not_attached_to_project_{2}",
                builderContext,
                _FunctionTypes._void_P1_E0<TBuilderContext> {
                    // Users allowed to update the project get a link, others only see the workflow name
                    if (project.isAccessible(Operation.UPDATE, xdLoggedInUser)) {
                        // Editors see the link to the workflow settings instead of a plain name.
                        builderContext.append(linkToEditWorkflows)
                    } else {
                        builderContext.appendIndent()
                        builderContext.append("<span class=\"bold\" title=\"")
                        // The tooltip holds the full rule name, while the visible text below shows
                        // only its pkg part.
                        builderContext.append(HtmlStringUtil.html(rule.fullName))
                        builderContext.append("\">")
                        builderContext.append(HtmlStringUtil.html(rule.fullName.pkg))
                        builderContext.append("</span>")
                        builderContext.appendNewLine()
                    }
                },
                _FunctionTypes._void_P1_E0<TBuilderContext> {
                    // The ", " after the field name is written here, inside the bold span, so the
                    // template itself supplies no separator after {1}.
                    builderContext.append("<span class=\"bold\">")
                    builderContext.appendNewLine()
                    // This nested indent is undone before the closing tag, leaving the outer level
                    // as it was.
                    builderContext.increaseIndent()
                    builderContext.appendIndent()
                    builderContext.append(HtmlStringUtil.html(fieldName))
                    builderContext.appendNewLine()
                    builderContext.appendIndent()
                    builderContext.append(", ")
                    builderContext.appendNewLine()
                    builderContext.decreaseIndent()
                    builderContext.appendIndent()
                    builderContext.append("</span>")
                },
                _FunctionTypes._void_P1_E0<TBuilderContext> {
                    // The access check runs again in each closure and branch, so all parts of one
                    // message normally agree for the same user.
                    if (project.isAccessible(Operation.UPDATE, xdLoggedInUser)) {
                        builderContext.append(linkToEditFields)
                    } else {
                        builderContext.appendIndent()
                        builderContext.append("<span class=\"bold\">")
                        builderContext.append(HtmlStringUtil.html(project.name))
                        builderContext.append("</span>")
                        builderContext.appendNewLine()
                    }
                })
        builderContext.appendIndent()
        builderContext.append("<br/>")
        builderContext.appendNewLine()
        // Only editors get the "detach or attach" advice, since both of its links lead to project
        // settings.
        if (project.isAccessible(Operation.UPDATE, xdLoggedInUser)) {
            localizer.localizedMsgForTemplateContent("Rule.Detach_workflow_{0}_from_project_or_attach_custom_{1}_field_to_project_{2}",
                    builderContext,
                    _FunctionTypes._void_P1_E0<TBuilderContext> {
                        builderContext.append(linkToEditWorkflows)
                    },
                    _FunctionTypes._void_P1_E0<TBuilderContext> {
                        // In this sentence the field name appears without the trailing comma used
                        // in the first one.
                        builderContext.append("<span class=\"bold\">")
                        builderContext.append(HtmlStringUtil.html(fieldName))
                        builderContext.append("</span>")
                    },
                    _FunctionTypes._void_P1_E0<TBuilderContext> {
                        builderContext.append(linkToEditFields)
                    })
        } else {
            // Other users instead get contact HTML for the person that the rule returns for this
            // project.
            builderContext.append(rule.getHtmlContact(rule.getContactPerson(project)))
        }
        // Closes the outer span opened at the start of invoke, restoring the original indent.
        builderContext.decreaseIndent()
        builderContext.appendIndent()
        builderContext.append("</span>")
        builderContext.appendNewLine()
    }
}
