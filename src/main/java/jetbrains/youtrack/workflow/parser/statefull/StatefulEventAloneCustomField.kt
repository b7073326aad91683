/*
 * A custom field for an event word that stands alone in a command; it takes completions only from
 * the stateful event tree and is shown with the localized event label.
 */
package jetbrains.youtrack.workflow.parser.statefull

import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.workflow.Localization
import jetbrains.youtrack.workflow.parser.EventAloneCustomField
import jetbrains.youtrack.workflow.parser.statefulEventTreeKey

open class StatefulEventAloneCustomField : EventAloneCustomField() {
    override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> = listOf(statefulEventTreeKey)

    override val aliasPresentation: String get() = Localization.event()
}
