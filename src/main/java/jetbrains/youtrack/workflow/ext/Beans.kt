/*
 * Holds shared property-name constants and fetches two listener beans by name from ServiceLocator.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.charisma.event.IEventIssueListener
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.workflow.configuration.WorkflowIssueListener

const val NOTIFIED_USERS_PROPERTY_NAME = "notifiedUsers"
const val ISSUE_EMAIL_ID_PROPERTY_NAME = "emailMessageId"
const val GANTT_MEMBERS_PROPERTY_NAME = "ganttMembers"

/**
 * The cast throws ClassCastException if the bean with this name has another type.
 */
fun getWorkflowIssueListener() = ServiceLocator.getBean("workflowIssueListener") as
        WorkflowIssueListener

fun getEventIssueListener() = ServiceLocator.getBean("eventIssueListener") as
        IEventIssueListener
