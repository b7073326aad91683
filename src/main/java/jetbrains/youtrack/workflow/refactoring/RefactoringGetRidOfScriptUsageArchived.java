/*
 * One-time migration that merges duplicate script usages within each project and clears their
 * archived flag. apply visits every project, handling each in a new transaction of its own, then
 * records the refactoring as applied in the metadata. Within a project, usages are grouped by
 * their project and script through Key. The first usage seen in a group is kept with archived
 * cleared, and later ones are deleted after their enabled state is merged into it.
 */
package jetbrains.youtrack.workflow.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringGetRidOfScriptUsageArchived extends Refactoring {

  public void apply(Entity metaData) {

    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.<Entity>queryGetAll("Project"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        processUsagesInProject(it);
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }

  private void processUsagesInProject(final Entity project) {
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Maps each (project, script) pair to the first usage met for it; later usages with the
        // same pair are duplicates.
        final Map<Key, Entity> mapping = MapSequence.fromMap(new HashMap<Key, Entity>());
        Sequence.fromIterable(((Iterable<Entity>) QueryOperations.<Entity>query(null, "ScriptUsage", new LinkEqual("project", project)))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity usage) {
            Key key = new Key(usage);
            Entity existedUsage = MapSequence.fromMap(mapping).get(key);
            if (EntityOperations.<Entity>equals(existedUsage, null)) {
              MapSequence.fromMap(mapping).put(key, usage);
              // Setting the property to null clears archived on the usage that is kept.
              PrimitiveAssociationSemantics.set(usage, "archived", null);
            } else {
              // When the duplicate's enabled value differs from the kept one's, the kept one ends
              // up enabled. For example, kept false and duplicate true gives true, while both
              // false stays false.
              if (PrimitiveAssociationSemantics.<Boolean>get(usage, "enabled", Boolean.class, null) != PrimitiveAssociationSemantics.<Boolean>get(existedUsage, "enabled", Boolean.class, null)) {
                PrimitiveAssociationSemantics.set(existedUsage, "enabled", true, Boolean.class);
              }
              // The duplicate is deleted only after its enabled value has been merged.
              EntityOperations.remove(usage);
            }
          }
        });
      }
    });
  }

  /**
   * Wraps a usage so that two usages with the same linked project and script compare equal.
   * hashCode adds the hashes of both linked entities, and equals compares both links.
   */
  private class Key {
    private Entity myUsage;

    public Key(Entity usage) {
      setUsage(usage);
    }

    public int hashCode() {
      int result;
      result = AssociationSemantics.<Entity>getToOne(getUsage(), "project").hashCode();
      result += AssociationSemantics.<Entity>getToOne(getUsage(), "script").hashCode();
      return result;
    }

    public boolean equals(Object object) {
      final Key that = (Key) object;
      boolean result;
      result = EntityOperations.<Entity>equals(AssociationSemantics.<Entity>getToOne(getUsage(), "project"), AssociationSemantics.<Entity>getToOne(that.getUsage(), "project"));
      result &= EntityOperations.<Entity>equals(AssociationSemantics.<Entity>getToOne(getUsage(), "script"), AssociationSemantics.<Entity>getToOne(that.getUsage(), "script"));
      return result;
    }

    public Entity getUsage() {
      return myUsage;
    }

    private void setUsage(Entity value) {
      myUsage = value;
    }

  }

}
