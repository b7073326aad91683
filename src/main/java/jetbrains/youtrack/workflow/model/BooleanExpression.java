/*
 * Contract for a condition object that exposes its query tree node.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.exodus.query.NodeBase;

public interface BooleanExpression {
  NodeBase getNode();
}
