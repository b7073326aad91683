/*
 * Exposes a workflow action as a command field. Its only alias is the action name, flagged as a
 * command. The value it accepts is parsed with tree keys that the parametrized-action tree keys
 * provider picks from the user input type.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import jetbrains.charisma.keyword.BaseField
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.workflow.model.ActionEvent

class ParametrizedActionField(val action: ActionEvent, val userInputType: String, private val valueDescription: String?) : BaseField(){

    override fun getAliases(): Iterable<FieldAlias> {
        return listOf<FieldAlias>(FieldAlias(0, getPresentation(), AliasFlag.COMMAND))
    }

    override fun getPresentation(): String = action.name

    override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> {
        return parametrizedActionTreeKeysProvider.getTreeKeys(userInputType)
    }

    override fun getOrdinal(): Int  = 4555

    override fun isMultivalue(): Boolean = false

    /**
     * When a value description was supplied, it becomes the missing-value message. Otherwise the
     * base field's message is used.
     */
    override fun getValueRequiredMessage(commandType: PredefinedCommandType?) = valueDescription?:super.getValueRequiredMessage(commandType)
}
