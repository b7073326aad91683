/*
 * Migration that replaces every WorkflowRule entity with a Script entity holding the same data,
 * then drops the WorkflowRule type from the store. For each rule, a script is constructed from its
 * name. Text blobs, file path, read-only flag, hash, project links and update info are copied. The
 * script joins the rule's workflow, and the rule is detached and deleted. Once all rules are gone,
 * the entity type is deleted and the refactoring is recorded as applied.
 */
package jetbrains.youtrack.workflow.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;

public class RefactoringRemoveWorkflowRuleClass extends Refactoring {

  public void apply(Entity metaData) {

    // The rules are copied to a list first because each one is deleted while the list is being
    // visited.
    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.<Entity>queryGetAll("WorkflowRule"))).toListSequence().visitAll(new IVisitor<Entity>() {
      public void visit(final Entity wr) {
        final Entity script = ScriptImpl.constructor(PrimitiveAssociationSemantics.<String>get(wr, "name", String.class, null));
        // Blob fields go through setBlobWithFixedNewlines, which normalises line endings; plain
        // properties are copied as they are.
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(script, "description", PrimitiveAssociationSemantics.<String>getBlobAsString(wr, "description"));
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(script, "script", PrimitiveAssociationSemantics.<String>getBlobAsString(wr, "script"));
        PrimitiveAssociationSemantics.set(script, "filePath", PrimitiveAssociationSemantics.<String>get(wr, "filePath", String.class, null), String.class);
        PrimitiveAssociationSemantics.set(script, "readOnly", PrimitiveAssociationSemantics.<Boolean>get(wr, "readOnly", Boolean.class, null), Boolean.class);
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(script, "html", PrimitiveAssociationSemantics.<String>getBlobAsString(wr, "html"));
        PrimitiveAssociationSemantics.set(script, "originalHash", PrimitiveAssociationSemantics.<String>get(wr, "originalHash", String.class, null), String.class);

        // Active and archived project links are copied one link at a time onto the new script.
        Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.<Entity>getToMany(wr, "projects"))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            DirectedAssociationSemantics.<Entity>createToMany(script, "projects", it);
          }
        });
        Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.<Entity>getToMany(wr, "archivedProjects"))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            DirectedAssociationSemantics.<Entity>createToMany(script, "archivedProjects", it);
          }
        });

        PrimitiveAssociationSemantics.set(script, "updated", PrimitiveAssociationSemantics.<Long>get(wr, "updated", Long.class, null));
        DirectedAssociationSemantics.<Entity>setToOne(script, "updatedBy", AssociationSemantics.<Entity>getToOne(wr, "updatedBy"));

        // The script is added to the owning workflow's rules aggregation, which also sets the
        // script's back link to the workflow.
        Entity workflow = DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(wr, "workflow"), "Workflow");
        AggregationAssociationSemantics.setManyToOne(workflow, "rules", "workflow", script);

        // The rule is taken out of the workflow's rules and its workflow link is cleared before
        // the entity itself is removed.
        AggregationAssociationSemantics.removeOneToMany(workflow, "rules", "workflow", wr);
        DirectedAssociationSemantics.<Entity>setToOne(wr, "workflow", null);
        EntityOperations.<Entity>remove(wr);
      }
    });

    // The WorkflowRule type is deleted only after every one of its entities has been replaced and
    // removed.
    TransientEntityStore store = (TransientEntityStore) ServiceLocator.getBean("transientEntityStore");
    store.deleteEntityTypeRefactoring("WorkflowRule");

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }

}
