// Stand-in for the host product's REST link of a child to its parent.
package jetbrains.gap.resource.components.impl.link

class ChildLink<P, C>(val parent: P, val child: C)
