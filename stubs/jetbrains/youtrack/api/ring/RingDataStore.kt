// Stand-in for the host product's Hub (Ring) data: no Hub here, so no Hub ids.
package jetbrains.youtrack.api.ring

import jetbrains.youtrack.core.persistent.issue.XdProject

object ringDataStore {
    fun getProjectRingId(project: XdProject): String? = null
}
