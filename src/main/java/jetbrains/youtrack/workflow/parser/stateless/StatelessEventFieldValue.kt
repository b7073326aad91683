/*
 * Represents one stateless action event as a command value. It decides whether the event may be
 * offered for the current selection and, once chosen, creates an executor that runs the matching
 * action. All instances share one standalone field.
 */
package jetbrains.youtrack.workflow.parser.stateless

import jetbrains.charisma.keyword.predefinedFieldAction
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.plugin.actionsProviders
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.parser.EventFieldValue

/**
 * The event's name becomes the value text and the first alias marked as a command becomes the
 * keyword; first throws if no alias is a command.
 */
open class StatelessEventFieldValue(event: Event, matchingStart: Int) : EventFieldValue(event, event.name, predefinedFieldAction.getAliases().first { it.isCommand }.alias, matchingStart) {

    @Deprecated("")
    override fun canCreateExecutor(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean): Boolean {
        if (!super.canCreateExecutor(context, commandType, field, isSuggest)) {
            return false
        }
        // Only the predefined action field, or no field at all, can carry this value.
        if (field != null && field != predefinedFieldAction) {
            return false
        }
        if (!context.canUpdateSelectedIssues) {
            return false
        }
        // Offered only when an action applicable to the selected issues has this value's name.
        return actionsProviders.getApplicableIssueActions(context.selectedIssues).firstOrNull { it.name == this.name } != null
    }

    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: ICommandContext): ICommandExecutor {
        return StatelessEventCommandExecutor(getCommandField(field), fieldValue as Event)
    }

    override fun getAloneField(): IField = ALONE_FIELD

    companion object {
        /**
         * One shared instance serves every stateless event value.
         */
        private val ALONE_FIELD = StatelessEventAloneCustomField()
    }
}
