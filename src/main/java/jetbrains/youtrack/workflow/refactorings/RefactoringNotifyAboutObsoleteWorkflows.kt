/*
 * Warns by email about script packages that are still attached to projects, grouped by project
 * leader. doApply picks packages whose model is set, or whose model is null when a system property
 * turns on test mode. For every project attached to each package, it records the pair under that
 * project's leader. It also collects the packages reached through projects that root does not
 * lead. It then sends root one summary email, sends each leader one table of their projects, and
 * marks the refactoring applied only outside test mode. apply logs any throwable and does not
 * rethrow it, so a failure anywhere skips markApplied.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.charisma.service.userService
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.notificationService
import jetbrains.youtrack.persistent.leader
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.persistence.projects
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

class RefactoringNotifyAboutObsoleteWorkflows : XdRefactoring() {

    override val name = "Notifies project leads and root about existing MPS workflows"
    override fun apply() {
        // Because the catch swallows every Throwable, some emails may already have gone out when a
        // later step fails, and markApplied is then never reached.
        try {
            doApply()
        } catch (t: Throwable) {
            logger.error(t) { "Failed to apply refactoring that should have notified project leads and roots about MPS WFs" }
        }
    }

    private fun doApply() {
        // Only the exact string "true" enables test mode. An absent property or any other value
        // selects the normal query.
        val allowMeToTest = System.getProperty("jetbrains.youtrack.allowMeToTestWfRefactoring") == "true"

        // One entry per distinct leader, so a leader of several projects gets a single email
        // listing all of them.
        val notificationInfos = HashMap<XdUser, NotificationInfos>()
        val root = userService.root.toXd<XdUser>()
        // A set, so a package attached to several non-root projects is named once in root's email.
        val wfsToNotifyRootAbout = HashSet<XdScriptPackage>()

        // In test mode the packages without a model are picked and the refactoring is not marked as applied
        val packages = if (allowMeToTest) {
            XdScriptPackage.filter { it.model eq null }
        } else {
            XdScriptPackage.filter { it.model ne null }
        }

        // Example: package W on project A (leader L) and project B (led by root). L's entry gets A
        // with W, root's entry gets B with W, and W joins the root set because of A.
        packages.asSequence().forEach { wf ->
            wf.projects.forEach { project ->
                notificationInfos
                    .getOrPut(project.leader) { NotificationInfos() }
                    .add(project, wf)

                // Packages that appear only on root-led projects stay out of the summary set,
                // because root already sees them in its own per-leader email.
                if (project.leader != root) {
                    wfsToNotifyRootAbout.add(wf)
                }
            }
        }

        // No summary email is sent when every affected project is led by root or nothing matched.
        if (wfsToNotifyRootAbout.isNotEmpty()) {
            notifyRoot(root, wfsToNotifyRootAbout)
        }

        // The summary goes out before the per-leader emails, so root can receive both kinds.
        notificationInfos.forEach { (user, infos) ->
            notifyProjectsLead(user, infos)
        }

        if (!allowMeToTest) {
            markApplied()
        }
    }

    /**
     * The project argument is filled only when the leader has exactly one entry, otherwise it is
     * null. Each table row links to the project's workflow tab and lists its packages joined by
     * commas, using the title or, if that is null, the name.
     */
    private fun notifyProjectsLead(lead: XdUser, infos: NotificationInfos) {
        notificationService.notifyInstantEmail(
            to = lead,
            project = infos.infos.first().takeIf { infos.infos.size == 1 }?.project,
            subject = "[IMPORTANT] You have projects in YouTrack that require your attention",
            message = """
        There are one or more projects in your YouTrack installation that still use legacy workflows. Here's a complete list:
        <table>
          <thead>
            <tr><th width="20%">Project Name</th><th width="10%"><th align="left">Workflow(s)</th></tr>
          </thead>
          <tbody>
            ${infos.infos.joinToString("") { info ->
                "<tr><td><a href=\"${info.project.url}\">${info.project.name}</a></td><td/><td>${info.workflows.joinToString {wf -> (wf.title ?: wf.name)} }</td></tr>"
            }}
          </tbody>
        </table>
        <p>
        The YouTrack team officially discontinued support for legacy workflows in 2019. In YouTrack 2020.5, which is scheduled for release in November 2020, we plan to remove the logic that supports legacy workflows completely. As a result, any legacy workflow attached to a project in YouTrack will no longer work as expected.
        <p>
        If any of your projects rely on these workflows to support your business processes, please migrate them to JavaScript as soon as possible. For detailed instructions, <a href="https://blog.jetbrains.com/youtrack/2019/03/state-of-youtrack-workflow-apis/">read this blog post</a>.
        <p>
        If you have any questions or need assistance with migration to JavaScript, please <a href="https://www.jetbrains.com/support/youtrack/">contact our support team</a> or <a href="http://youtrack-community.herokuapp.com/">join the YouTrack Community in Slack</a>. We're always happy to help!
        """.trimIndent()
        )
    }

    /**
     * Passes no project, and names each collected package in bold, using its title or, if that is
     * null, its name.
     */
    private fun notifyRoot(root: XdUser, wfs: Set<XdScriptPackage>) {
        notificationService.notifyInstantEmail(
            to = root,
            message = """
        Your YouTrack installation contains legacy <a href="${workflowsUrl}">workflows</a> that are attached to at least one project. Here's a complete list:
        <p>
        ${wfs.joinToString { "<b>${it.title ?: it.name}</b>" }}
        <p>
        The YouTrack team officially discontinued support for legacy workflows in 2019. In YouTrack 2020.5, which is scheduled for release in November 2020, we plan to remove the logic that supports legacy workflows completely. As a result, any legacy workflow attached to a project in YouTrack will no longer work as expected.
        <p>
        If any of your projects rely on these workflows to support your business processes, please migrate them to JavaScript as soon as possible. For detailed instructions, <a href="https://blog.jetbrains.com/youtrack/2019/03/state-of-youtrack-workflow-apis/">read this blog post</a>.
        <p>
        If you have any questions or need assistance with migration to JavaScript, please <a href="https://www.jetbrains.com/support/youtrack/">contact our support team</a> or <a href="http://youtrack-community.herokuapp.com/">join the YouTrack Community in Slack</a>. We're always happy to help!
        """.trimIndent(),
            subject = "[IMPORTANT] Your YouTrack installation requires attention"
        )
    }
}
