/*
 * Adapts a raw query node into a BooleanExpression by holding it and returning it unchanged from
 * getNode.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.exodus.query.NodeBase;

public class NodeBaseWrapper implements BooleanExpression {
  private NodeBase nodeBase;

  public NodeBaseWrapper(NodeBase nodeBase) {
    this.nodeBase = nodeBase;
  }

  @Override
  public NodeBase getNode() {
    return nodeBase;
  }
}
