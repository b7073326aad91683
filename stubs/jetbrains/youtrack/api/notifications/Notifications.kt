// Stand-in for the host product's notifications settings: the 'From' address of notification emails.
package jetbrains.youtrack.api.notifications

import jetbrains.youtrack.core.persistent.issue.XdProject

class NotificationProvider {
    fun getFromEmailFor(project: XdProject): String? = project.fromEmail ?: System.getProperty("jetbrains.youtrack.notifications.from")
}

fun getNotificationProvider() = NotificationProvider()
