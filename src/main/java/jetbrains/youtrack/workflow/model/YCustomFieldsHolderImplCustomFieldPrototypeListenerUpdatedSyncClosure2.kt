/*
 * A named singleton that delegates reads and writes of a prototype's nullable localizedName to
 * XdCustomFieldPrototype::localizedName.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype

import kotlin.reflect.KMutableProperty1

internal object YCustomFieldsHolderImplCustomFieldPrototypeListenerUpdatedSyncClosure2 :
        KMutableProperty1<XdCustomFieldPrototype, String?> by XdCustomFieldPrototype::localizedName
