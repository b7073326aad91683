/*
 * Translates workflow identifiers between two naming schemes through a fixed table. Keys are
 * new-style ids, either a hyphenated module name such as "due-date" or a module plus rule such as
 * "due-date/require-due-date". Values are the matching old names, a camel-case module name
 * optionally followed by a slash and a human-readable rule title. getFullOldName looks a key up
 * and adds the old package prefix, while getFullNewName ignores the table and only prepends the
 * new module root. Nothing is changed after construction, so both methods depend only on their
 * argument.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.workflow.WorkflowNamesConverter
import org.springframework.stereotype.Service

/**
 * Registered as a Spring service so it can be injected wherever WorkflowNamesConverter is
 * required; the class is open, so subclasses may override the lookups.
 */
@Service
open class WorkflowNamesConverterImpl : WorkflowNamesConverter {

    /**
     * Read-only table built once per instance with mapOf, so lookups are exact, case-sensitive
     * string matches with no normalising of slashes, spaces or case. Each module has its own entry
     * besides the entries for its rules, so a bare module id and a module/rule id resolve
     * independently. Old module names do not always follow from new ones: "profanity-blocker"
     * becomes "spamBlacklist" and "pomodoro-timer" becomes "pomodoroTimer-v2". Several keys share
     * one value, for example both forgotten-attachment rules give "forgottenAttachment/Attachment
     * reminder", so the table cannot be inverted without losing entries.
     */
    val namesMapping = mapOf(
            "assignee-visibility-group" to "assigneeVisibilityGroup",
            "assignee-visibility-group/assignee-not-in-group" to "assigneeVisibilityGroup/Warn if assignee isn't included into the visibility group",
            "auto-raise-priority" to "autoRaisePriority",
            "auto-raise-priority/from-critical-to-show-stopper-in-12-days" to "autoRaisePriority/Auto-raise priority from Critical to Show-Stopper if not resolved in 12 days",
            "auto-raise-priority/from-major-to-critical-in-10-days" to "autoRaisePriority/Auto-raise priority from Major to Critical if not resolved in 10 days",
            "auto-raise-priority/from-normal-to-major-in-7-days" to "autoRaisePriority/Auto-raise priority from Normal to Major if not resolved in 7 days",
            "clear-fix-versions" to "clearFixVersion",
            "clear-fix-versions/clear-fix-versions" to "clearFixVersion/Clear Fix versins on state becomes Can't reproduce, Duplicate, Won't Fix, Incomplete, Obsolete,",
            "comments" to "comments",
            "comments/no-comments-for-verified" to "comments/No Comments for Verified Issues",
            "default-description" to "defaultDescription",
            "default-description/default-description" to "defaultDescription/Description template for external users",
            "dependencies" to "dependencies",
            "dependencies/fix-with-unresolved-links" to "dependencies/Do not allow fix issue with unresolved dependencies",
            "resolved-votes" to "doNotVoteForResolvedIssue",
            "resolved-votes/no-votes-for-resolved" to "doNotVoteForResolvedIssue/jetbrains-youtrack-doNotVoteForResolvedIssue",
            "due-date" to "dueDate",
            "due-date/notify-assignee-on-overdue" to "dueDate/Notify assignee about overdue issues",
            "due-date/require-due-date" to "dueDate/Don't allow to submit issue without Due date set",
            "duplicates" to "duplicates",
            "duplicates/reopen-issue-when-last-duplicate-removed" to "duplicates/Reopen issue if no more 'duplicates' links found",
            "duplicates/set-to-duplicate-when-have-duplicates-link" to "duplicates/When have duplicate link set issue state to Duplicate",
            "duplicates/raise-priority-when-duplicate-added" to "duplicates/When is duplicated link added set try to raise priority",
            "duplicates/issue-in-duplicate-state-must-have-duplicates-link" to "duplicates/When issue becomes duplicate it must have duplicate link",
            "duplicates/flatten-duplicates-structure" to "duplicates/Don't allow duplicates to form a tree structure with height greater than one",
            "forgotten-attachment" to "forgottenAttachment",
            "forgotten-attachment/attach-file-comment" to "forgottenAttachment/Attachment reminder",
            "forgotten-attachment/attach-file-description" to "forgottenAttachment/Attachment reminder",
            "issue-properties-combinations" to "issuePropertiesCombinations",
            "issue-properties-combinations/denied-combinations" to "issuePropertiesCombinations/deniedCombinations",
            "kanban" to "kanban",
            "kanban/allow-moving-ready-to-pull-only" to "kanban/Allow moving Ready to Pull tasks only",
            "notify-when-dependency-resolved" to "notifyDependant",
            "notify-when-dependency-resolved/notify-when-dependency-resolved" to "notifyDependant/Notify assignee of dependant issue when required issue is resolved",
            "notify-multiple-unregistered-users" to "notifyMultipleUnregisteredUsers",
            "notify-multiple-unregistered-users/collect-emails-from-reported-issue" to "notifyMultipleUnregisteredUsers/Collect related emails on issue creation",
            "notify-multiple-unregistered-users/notify-all-unregistered-users" to "notifyMultipleUnregisteredUsers/Send notifications to all unregistered users",
            "notify-reporter-to-approve-fix" to "notifyReporterToApproveFix",
            "notify-reporter-to-approve-fix/notify-reporter-to-approve-fix" to "notifyReporterToApproveFix/Send specific notification to reporter to approve fix",
            "notify-reporter-to-approve-fix/state-lifecycle-with-verification-by-reporter" to "notifyReporterToApproveFix/State lifecycle with verification by reporter",
            "one-vote-comment" to "oneVoteComment",
            "one-vote-comment/vote-for-issue" to "oneVoteComment/Vote for an issue if added comment contains '+1'",
            "pomodoro-timer" to "pomodoroTimer-v2",
            "pomodoro-timer/dont-change-reason-manually" to "pomodoroTimer-v2/Don't change reason manually",
            "pomodoro-timer/pomodoro-countdown" to "pomodoroTimer-v2/Pomodoro countdown",
            "pomodoro-timer/pomodoro-states" to "pomodoroTimer-v2/Pomodoro states",
            "profanity-blocker" to "spamBlacklist",
            "profanity-blocker/profanity-blocker" to "spamBlacklist/Prevent to sumbit description|comment if it contains stop word",
            "referred-issues" to "referredIssues",
            "referred-issues/add-refers-link-to-mentioned-issues" to "referredIssues/Add 'refers to' link if issue ids mentioned in comment|description",
            "replace-links" to "replaceLinks",
            "replace-links/replace-links" to "replaceLinks/Replace existing link with adding link if both have similar ends",
            "scrum" to "scrum",
            "scrum/assign-on-move" to "scrum/Assign on move",
            "scrum/fix-parent-on-subtasks-resolve" to "scrum/Fix parent task when all subtasks are resolved",
            "scrum/no-ideal-days-for-epics" to "scrum/Epics can not have ideal days",
            "scrum/no-story-points-for-tasks" to "scrum/Tasks can not have story points",
            "scrum/open-parent-on-subtask-open" to "scrum/Open parent task on any subtask open",
            "set-fix-versions" to "setFixVersions",
            "set-fix-versions/assert-fix-versions" to "setFixVersions/Set Fix Versions",
            "standalone-work-timer" to "standaloneWorkTimer",
            "standalone-work-timer/start-timer" to "standaloneWorkTimer/Start timer: switch to 'Start'",
            "standalone-work-timer/stop-timer" to "standaloneWorkTimer/Stop timer: switch to 'Stop'",
            "subsystem-assignee" to "subsystemAssignee",
            "subsystem-assignee/set-assignee" to "subsystemAssignee/Set subsystem owner as assignee for unassigned issues",
            "subtask-inherit-assignee" to "subtaskInheritAssignee",
            "subtask-inherit-assignee/inherit-assignee" to "subtaskInheritAssignee/Inherit parent Assignee to subtasks",
            "subtask-inherit-assignee/update-assignee" to "subtaskInheritAssignee/Update subtasks Assignee on parent Assignee changing",
            "subtask-inherit-fix-versions" to "subtaskInheritFixVersions",
            "subtask-inherit-fix-versions/inherit-fix-versions" to "subtaskInheritFixVersions/Subtask Inherit Fix Versions",
            "subtask-inherit-fix-versions/update-fix-versions" to "subtaskInheritFixVersions/Set added parent 'Fix versions' to unresolved subtasks",
            "subtask-inherit-subsystem" to "subtaskInheritSubsystem",
            "subtask-inherit-subsystem/inherit-subsystem" to "subtaskInheritSubsystem/Inherit parent subsystem into subtasks",
            "subtask-inherit-subsystem/update-subsystem" to "subtaskInheritSubsystem/Update subtasks Subsystem on parent Subsystem changing",
            "subtasks" to "subtasks",
            "subtasks/fix-parent-on-subtasks-resolve" to "subtasks/Fix parent task when all subtasks are resolved",
            "subtasks/open-parent-on-subtask-open" to "subtasks/Open parent task on any subtask open",
            "task-assignee" to "taskAssignee",
            "task-assignee/task-assignee" to "taskAssignee/Set logged in user as Assignee when task State becomes 'In Progress'",
            "time-management" to "timeManagement",
            "time-management/time-management" to "timeManagement/Time Management",
            "untag-on-reopen" to "untagOnReopen",
            "untag-on-reopen/untag-on-reopen" to "untagOnReopen/Untag issue on change State from resolved to unresolved",
            "update-fix-build" to "updateFixBuild",
            "update-fix-build/clear-on-unresolve" to "updateFixBuild/Clear Fixed in build on issue unresolve",
            "update-fix-build/copy-from-duplicated-issue" to "updateFixBuild/Copy Fixed in build from duplicated issue",
            "update-fix-build/set-to-duplicate" to "updateFixBuild/Copy Fixed in build to duplicate issues when it is set",
            "watcher-by-votes" to "watcherByVotes",
            "watcher-by-votes/add-project-leader" to "watcherByVotes/Add project leader as watcher depending on number of votes",
            "wont-fix-build" to "wontFixBuild",
            "wont-fix-build/set-build-to-never" to "wontFixBuild/Set 'Never' fixed in build for 'Won't fix' state",
            "work-timer" to "workTimer",
            "work-timer/start-timer" to "workTimer/Start timer",
            "work-timer/stop-timer" to "workTimer/Stop timer"
    )

    /**
     * Returns the prefixed old name for a new-style id, or null when the id has no entry. Example:
     * "scrum/assign-on-move" finds "scrum/Assign on move" and yields
     * "jetbrains-youtrack-scrum/Assign on move"; the bare module id "due-date" yields
     * "jetbrains-youtrack-dueDate".
     */
    override fun getFullOldName(newName: String): String? {
        // The elvis return exits early, so the prefix is only added to ids present in the table;
        // an unknown id such as "scrum/unknown-rule" gives null rather than a half-built name.
        val oldName = namesMapping.get(newName) ?: return null
        // The hyphen is inserted here between PACK_ID and the looked-up name, because PACK_ID
        // itself carries no trailing separator.
        return PACK_ID + "-" + oldName
    }

    /**
     * Prepends NAVIGATION_ROOT_MODULE to the argument without consulting namesMapping, so any
     * string is accepted, known or not, and the result is never null.
     */
    override fun getFullNewName(newName: String): String {
        // The root already ends in a hyphen, so "kanban" becomes
        // "@jetbrains/youtrack-workflow-kanban" and "scrum/assign-on-move" becomes
        // "@jetbrains/youtrack-workflow-scrum/assign-on-move".
        return NAVIGATION_ROOT_MODULE + newName;
    }

    /**
     * Compile-time constants shared by both naming methods; changing either one changes every name
     * the converter produces in that scheme.
     */
    companion object {
        /**
         * Old-scheme prefix; getFullOldName joins it to the looked-up name with a hyphen, so it
         * must not end in one itself.
         */
        const val PACK_ID = "jetbrains-youtrack";
        /**
         * New-scheme prefix that ends in its own hyphen, unlike PACK_ID, since getFullNewName
         * concatenates it with no separator.
         */
        const val NAVIGATION_ROOT_MODULE = "@jetbrains/youtrack-workflow-";
    }
}
