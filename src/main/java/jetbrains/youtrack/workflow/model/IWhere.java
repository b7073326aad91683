/*
 * Contract for turning an entity into a query condition.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.exodus.entitystore.Entity;

public interface IWhere {
  BooleanExpression build(Entity where);
}
