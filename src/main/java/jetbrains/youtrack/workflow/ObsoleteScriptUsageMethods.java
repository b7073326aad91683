/*
 * Declares operations on folder and project entities: create, list the projects attached to a
 * folder, and attach a project.
 */
package jetbrains.youtrack.workflow;

import jetbrains.exodus.entitystore.Entity;

public interface ObsoleteScriptUsageMethods {
  void create(Entity folder, Entity project);

  Iterable<Entity> getAttachedProjects(Entity folder);

  void attach(Entity folder, Entity project);
}
