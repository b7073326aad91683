/*
 * Migration that turns each script's direct project links into ScriptUsage entities. For every
 * script, the projects in its "projects" and "archivedProjects" links are merged without
 * duplicates. A usage is created through the scriptUsageMethods bean for each project that does
 * not already have one for that script. Both links are then cleared, and the refactoring is
 * recorded as applied.
 */
package jetbrains.youtrack.workflow.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.ObsoleteScriptUsageMethods;

public class RefactoringIntroduceScriptToProjectMapping extends Refactoring {

  public void apply(Entity metaData) {

    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.<Entity>queryGetAll("Script"))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity script) {

        Sequence.fromIterable(((Iterable<Entity>) QueryOperations.<Entity>distinct(QueryOperations.<Entity>union(AssociationSemantics.<Entity>getToMany(script, "projects"), AssociationSemantics.<Entity>getToMany(script, "archivedProjects"))))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            final Entity p = DnqUtils.<Entity>cast(it, "Project");
            // Skips pairs that already have a usage, so pre-existing usages are not duplicated.
            // Projects from either link get the same create call.
            boolean usageIsPresent = !(QueryOperations.<Entity>isEmpty(QueryOperations.<Entity>query(null, "ScriptUsage", new And(new LinkEqual("project", p), new LinkEqual("script", script)))));
            if (!(usageIsPresent)) {
              ((ObsoleteScriptUsageMethods) ServiceLocator.getBean("scriptUsageMethods")).create(p, script);
            }
          }
        });

        // Links are cleared only after every project of this script has been handled.
        DirectedAssociationSemantics.<Entity>clearToMany(script, "projects");
        DirectedAssociationSemantics.<Entity>clearToMany(script, "archivedProjects");
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }

}
