// Stand-in for the host product's REST layer access to the store.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.core.TransientStoreContainer

val transientEntityStore: TransientEntityStore get() = TransientStoreContainer.store
