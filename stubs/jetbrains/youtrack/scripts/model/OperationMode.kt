// Stand-in for the host product's mode of the scripting module: which access control domain scripts run in.
// The stand-in runs workflows only.
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.scripts.access.AccessControlDomain
import org.springframework.stereotype.Component

@Component
class OperationMode {
    val currentControlDomain: AccessControlDomain get() = AccessControlDomain.WORKFLOW
}
