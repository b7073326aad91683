// Stand-in for the host product's older access to the transient store.
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.core.TransientStoreContainer

object DnqUtils {
    @JvmStatic
    fun getTransientStore(): TransientEntityStore = TransientStoreContainer.store
}
