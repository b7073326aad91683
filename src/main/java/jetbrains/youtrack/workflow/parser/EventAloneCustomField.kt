/*
 * Defines a single-valued field whose presentation and sole alias both come from one string each
 * subclass supplies, always reported at the same ordinal.
 */
package jetbrains.youtrack.workflow.parser

import jetbrains.charisma.keyword.BaseField
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias

abstract class EventAloneCustomField : BaseField() {

    companion object {
        private val CUSTOM_FIELD_EVENT_ORDINAL = 2700
    }

    override fun getPresentation(): String {
        return aliasPresentation
    }

    protected abstract val aliasPresentation: String

    /**
     * The one alias is usable both for display and in commands.
     */
    override fun getAliases() = listOf(
            FieldAlias(0, aliasPresentation, AliasFlag.PRESENTATION, AliasFlag.COMMAND)
    )

    override fun getOrdinal() = CUSTOM_FIELD_EVENT_ORDINAL

    override fun isMultivalue() = false
}
