// Stand-in for the host product's raw property access of entities.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object PrimitiveAssociationSemantics {
    /** Sets the property, or deletes it for null */
    fun set(entity: Entity, propertyName: String, value: Comparable<*>?) {
        if (value == null) entity.deleteProperty(propertyName) else entity.setProperty(propertyName, value)
    }
}
