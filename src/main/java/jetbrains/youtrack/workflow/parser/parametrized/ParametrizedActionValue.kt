/*
 * Wraps a field value so that it can act both as an IFieldValue and as a factory for command
 * executors. Nearly every IFieldValue member simply forwards to the wrapped value. The command
 * path runs through canCreateExecutor and then create, which builds a
 * ParametrizedActionCommandExecutor from the field and the current field value.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser

open class ParametrizedActionValue<T>(protected val value: IFieldValue<T>) : IFieldValue<T>, ICommandExecutorFactory {

    // Snapshot of the wrapped value taken when this instance is created
    open val valueForAction: Any? = value.fieldValue
    override val containsKeyWords: Boolean
        get() = value.containsKeyWords

    override val fieldValue: T?
        get() = value.fieldValue

    override val isPrimary: Boolean
        get() = value.isPrimary

    override val isUnintersectable: Boolean
        get() = value.isUnintersectable

    override val name: String?
        get() = value.name

    override fun getDisplayName(filterGroup: IField?, user: XdUser): String? {
        return value.getDisplayName(filterGroup, user)
    }

    override fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int): Suggestion? {
        return value.getSuggestion(context, matching, completionStart, completionEnd)
    }

    override fun isAccessible(context: IContext, user: XdUser): Boolean {
        return value.isAccessible(context, user)
    }

    override fun matchesContext(context: ISearchContext): Boolean {
        return value.matchesContext(context)
    }

    override fun shouldSuggest(): Boolean {
        return value.shouldSuggest()
    }

    override fun shouldSuggest(command: PredefinedCommandType?): Boolean {
        return value.shouldSuggest(command)
    }

    /**
     * Unlike the forwarding members above, this and getRangeEndName return null whatever the
     * wrapped value reports.
     */
    override fun getAloneField(): IField? {
        return null
    }

    override fun getRangeEndName(): String? {
        return null
    }

    /**
     * Accepts only a ParametrizedActionField whose context passes the accessibility check. The
     * field value is not checked here, so create may still return null afterwards.
     */
    override fun canCreateExecutor(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean): Boolean {
        return field is ParametrizedActionField && isAccessible(context)
    }

    /**
     * Reads value.fieldValue fresh at this point rather than using valueForAction. It returns null
     * for any other field type or when the wrapped value is null.
     */
    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: ICommandContext): ICommandExecutor? {
        if (field !is ParametrizedActionField) return null
        return value.fieldValue?.let {
            ParametrizedActionCommandExecutor(field, it)
        }
    }

    /**
     * Equality ignores the type parameter and depends only on the wrapped value, matching
     * hashCode. Two wrappers around equal values are therefore interchangeable as set members or
     * map keys.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is ParametrizedActionValue<*> -> false
            else -> (value == other.value)
        }
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

}
