/*
 * A named singleton that delegates reads and writes of a custom field prototype's name to
 * XdCustomFieldPrototype::name.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype

import kotlin.reflect.KMutableProperty1

internal object YCustomFieldsHolderImplCustomFieldPrototypeListenerUpdatedSyncClosure :
        KMutableProperty1<XdCustomFieldPrototype, String> by XdCustomFieldPrototype::name
