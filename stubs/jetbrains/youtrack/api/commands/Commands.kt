// Stand-in for the host product's command API: values of a command create the executors that apply it to issues.
package jetbrains.youtrack.api.commands

import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdIssue

/** How a command starts: `add <field> <value>`, `remove <field> <value>` */
enum class PredefinedCommandType { add, remove }

/** The executors of a parsed command */
interface ICommandList

interface ICommandExecutor {
    val field: IField?
    val presentation: String
    val debugDescription: String

    /** Runs after the other executors of the command */
    fun isTailCommand(): Boolean

    fun execute(issue: XdIssue)
}

/** A value that makes an executor of a command */
interface ICommandExecutorFactory {
    fun canCreateExecutor(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean): Boolean
    fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: ICommandContext): ICommandExecutor?
}
