// Stand-in for the host product's scripting type system: the entity types, custom fields and link types scripts may use.
package jetbrains.youtrack.scripts.ydata

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistence.customfields.meta.YClazz
import jetbrains.charisma.persistence.customfields.meta.YCustomField
import jetbrains.charisma.persistence.customfields.meta.YLinkType
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.visitors.ScriptingApi
import kotlinx.dnq.XdModel

/** The host's bean of this class; `customFieldsAccessControl` is the instance the module's functions reach */
@Component
open class CustomFieldsAccessControl {
    /** The type of the given name: an entity type of the store or of the `entities` module */
    fun getYClazz(name: String, domain: AccessControlDomain): YClazz? =
        name.takeIf { XdModel[it] != null || it in ScriptingApi.entityTypeNames }?.let { YClazz(it) }

    /** The field of the prototype as scripts of the domain see it */
    fun createCustomField(prototype: XdCustomFieldPrototype, projectField: Any?, issue: Any?, domain: AccessControlDomain): YCustomField =
        YCustomField(prototype.name, prototype.localizedName, prototype.typeName, prototype.entityId.toString())

    val additionalFieldsProviders: List<AdditionalCustomFieldsProvider>
        get() = ServiceLocator.context.getBeansOfType(AdditionalCustomFieldsProvider::class.java).values.toList()

    fun loadLinks(): List<YLinkType> = XdIssueLinkPrototype.all().toList().map { YLinkType(it.name, it.sourceToTarget, it.targetToSource) }
}

object customFieldsAccessControl : CustomFieldsAccessControl()
