/*
 * A query node that matches exactly one entity by its id. The public constructor keeps only the
 * entity's id, or null when EntityOperations treats the entity as equal to null. instantiate turns
 * that id into a singleton iterable from the current transaction of the engine's persistent store,
 * or returns the empty iterable. Cloning and equality both depend only on the stored id.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityStore;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.metadata.ModelMetaData;

public class EqualNode extends NodeBase {

  private final EntityId id;

  public EqualNode(Entity to) {
    // A null id here makes instantiate return the empty iterable instead of failing.
    this(EntityOperations.equals(to, null) ? null : to.getId());
  }

  private EqualNode(EntityId id) {
    this.id = id;
  }

  public Iterable<Entity> instantiate(String entityType, final QueryEngine queryEngine, final ModelMetaData modelMetaData) {
    // Only a persistent id can be resolved, so a null id or any other id kind gives no match. The
    // cast assumes the engine's store is a PersistentEntityStoreImpl.
    if (id != null && id instanceof PersistentEntityId) {
      EntityStore persistentStore = queryEngine.getPersistentStore();
      StoreTransaction persistentSession = persistentStore.getCurrentTransaction();
      return persistentSession.getSingletonIterable(new PersistentEntity((PersistentEntityStoreImpl) persistentStore, (PersistentEntityId) id));
    }
    return EntityIterableBase.EMPTY;
  }

  public EntityId getToId() {
    return id;
  }

  public NodeBase getClone() {
    return new EqualNode(id);
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || !getClass().equals(o.getClass())) {
      return false;
    }
    EqualNode linkEqual = (EqualNode) o;
    // Two nodes that both hold a null id compare as equal.
    return equalsOrBothNull(id, linkEqual.id);
  }

  @Override
  public String toString(String prefix) {
    return super.toString(prefix) + "(" + id + ") ";
  }

  public String getSimpleName() {
    return "sngl";
  }

  private static boolean equalsOrBothNull(final Object left, final Object right) {
    return left != null ? left.equals(right) : right == null;
  }
}
