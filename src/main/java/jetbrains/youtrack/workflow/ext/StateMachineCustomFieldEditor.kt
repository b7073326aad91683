/*
 * Adds the stateful-event tree key to the parser keys of prototyped fields. For any other field it
 * returns null, so no extra keys are added.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.FieldTreeKeyExtender
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.workflow.parser.statefulEventTreeKey
import org.springframework.stereotype.Component

@Component
class StateMachineCustomFieldEditor : FieldTreeKeyExtender {
    override fun getAdditionalTreeKeys(field: IField, ctx: IContext): Iterable<PrefixIterableKey<*>>? {
        return if (field.isPrototyped) listOf(statefulEventTreeKey) else null
    }
}
