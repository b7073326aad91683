/*
 * Action value for a date parameter that passes the reference date of the chosen period on as
 * epoch milliseconds.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import jetbrains.charisma.customfields.simple.date.DatePeriodFieldValue
import jetbrains.charisma.parser.date.DatePeriod
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField

class DateParametrizedActionValue(source: DatePeriodFieldValue<DatePeriod>) : ParametrizedActionValue<DatePeriod>(source) {

    override val valueForAction: Long?
        get() = value.fieldValue?.referenceDate?.millis


    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: ICommandContext): ICommandExecutor? {
        // Only a ParametrizedActionField gets an executor, and other fields or a missing period
        // yield null, so no command is built.
        if (field !is ParametrizedActionField) return null
        val value = value.fieldValue ?: return null
        // This is the same millisecond number that valueForAction reports, so the executor and the
        // value agree.
        return ParametrizedActionCommandExecutor(field, value.referenceDate.millis)
    }
}
