// Stand-in for the host product's scripting access control.
package jetbrains.youtrack.scripts.access

import jetbrains.exodus.entitystore.Entity

enum class AccessControlDomain { WORKFLOW, PLUGIN }

/** Entities scripts must not handle; none are secured here */
val Entity.isSecuredEntity: Boolean get() = false
