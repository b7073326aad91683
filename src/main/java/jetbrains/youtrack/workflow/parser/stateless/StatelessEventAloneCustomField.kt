/*
 * Defines the standalone field that parsed stateless action events attach to, labelled with the
 * localized action text.
 */
package jetbrains.youtrack.workflow.parser.stateless

import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.workflow.Localization
import jetbrains.youtrack.workflow.parser.EventAloneCustomField
import jetbrains.youtrack.workflow.parser.statelessEventTreeKey

open class StatelessEventAloneCustomField : EventAloneCustomField() {
    override val aliasPresentation: String
        get() = Localization.action()

    /**
     * A single key, so this field is resolved only through the stateless event tree.
     */
    override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> = listOf(statelessEventTreeKey)
}
