// Stand-in for the host product's scripting type system under its bean's class name: the same lookups as `customFieldsAccessControl`.
package jetbrains.youtrack.scripts.ydata

import jetbrains.youtrack.scripts.access.AccessControlDomain
import org.springframework.stereotype.Component

@Component
class CustomFieldsAccessControl {
    fun getYClazz(name: String, domain: AccessControlDomain) = customFieldsAccessControl.getYClazz(name, domain)
}
