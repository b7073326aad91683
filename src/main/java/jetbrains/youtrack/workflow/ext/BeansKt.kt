@file:JvmName("BeansKt")

package jetbrains.youtrack.workflow.ext

const val NOTIFIED_USERS_PROPERTY_NAME = "notifiedUsers"
const val GANTT_MEMBERS_PROPERTY_NAME = "ganttMembers"
