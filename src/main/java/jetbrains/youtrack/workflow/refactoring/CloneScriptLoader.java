/*
 * Loads the bundled clone rule script as a workflow and migrates whatever earlier stored form of
 * it exists. load picks one of three paths. If a workflow under the new name exists, it loads
 * directly. If the obsolete-named workflow exists, that workflow and its first rule are renamed in
 * place and then loaded over. Otherwise an older workflow named after the rule, if any, is
 * removed, the script is loaded fresh, and the new rule is attached to the projects that used the
 * old one, or to every project. getScripts builds its script name from whichever workflow name
 * exists when it runs. packageProcessed keeps the package name and the rule's stored hash in line.
 */
package jetbrains.youtrack.workflow.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.scripts.loader.ScriptFile;
import jetbrains.youtrack.scripts.loader.ScriptSource;
import jetbrains.youtrack.scripts.loader.ScriptsLoader;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;
import jetbrains.youtrack.workflow.ObsoleteScriptUsageMethods;

public class CloneScriptLoader extends ScriptsLoader {
  private static final String WF_NAME = "@jetbrains/youtrack-workflow-clone-issue";
  private static final String OBSOLETE_WF_NAME = "jetbrains-youtrack-cloneIssue";
  private static final String WF_TITLE = "Clone Issue";
  private static final String RULE_NAME = "clone";
  private static final String PATH = "jetbrains/youtrack/workflow/clone/clone.js";
  public static final String FQ_RULE_NAME = WF_NAME + "/" + RULE_NAME;

  public CloneScriptLoader() {
  }

  @Override
  protected Iterable<ScriptSource> getScripts() {
    // One script source named "<workflow>/<rule>", e.g. "jetbrains-youtrack-cloneIssue/clone"
    // while no new-named workflow exists. After the rename in load, the name becomes the new one.
    // The file is resolved through this class's class loader, with version 0 and auto-attach set.
    return Sequence.<ScriptSource>singleton(new ScriptFile((isBrandNewCloneThere() ? WF_NAME : OBSOLETE_WF_NAME) + "/" + RULE_NAME, CloneScriptLoader.this.getClass().getClassLoader().getResource(PATH)).setVersion(0).setAutoAttached(true).setTitle(WF_TITLE));
  }

  private boolean isBrandNewCloneThere() {
    Entity newWorkflow = WorkflowImpl.find(WF_NAME);
    // True when a workflow with the new name is already stored.
    return !(EntityOperations.<Entity>equals(newWorkflow, null));
  }

  @Override
  public void load() {
    // Nothing to migrate, so a plain load.
    if (isBrandNewCloneThere()) {
      super.load();
      return;
    }

    Entity wf = WorkflowImpl.find(OBSOLETE_WF_NAME);
    if (!(EntityOperations.<Entity>equals(wf, null))) {
      // rename the obsolete workflow and its rule, then load over them
      PrimitiveAssociationSemantics.set(wf, "name", WF_NAME, String.class);
      PrimitiveAssociationSemantics.set(wf, "title", WF_TITLE, String.class);

      // Expects the obsolete workflow to have at least one rule; only the first rule is renamed.
      Entity theScript = QueryOperations.<Entity>getFirst(AssociationSemantics.<Entity>getToMany(wf, "rules"));
      PrimitiveAssociationSemantics.set(theScript, "name", RULE_NAME, String.class);
      super.load();
    } else {
      // here we either load from scratch or migrate from old workflow and/or rule
      Iterable<Entity> projects;
      // If a workflow named "clone" exists but is not read-only, it is left in place and "clone_0"
      // is looked up instead.
      wf = WorkflowImpl.find(RULE_NAME);
      if (!(EntityOperations.<Entity>equals(wf, null)) && !(PrimitiveAssociationSemantics.<Boolean>get(wf, "readOnly", Boolean.class, null))) {
        wf = WorkflowImpl.find(RULE_NAME + "_0");
      }
      if (!(EntityOperations.<Entity>equals(wf, null))) {
        // Projects are copied into a list before the workflow is removed, since they are read from
        // its rules.
        projects = Sequence.fromIterable(getProjectUsages(wf)).toListSequence();
        EntityOperations.<Entity>remove(wf);
      } else {
        // No old workflow found: the rule goes to every project.
        projects = QueryOperations.<Entity>queryGetAll("Project");
      }
      super.load();
      // Looked up again after loading so the new workflow's flags can be set.
      wf = WorkflowImpl.find(WF_NAME);
      PrimitiveAssociationSemantics.set(wf, "title", WF_TITLE, String.class);
      PrimitiveAssociationSemantics.set(wf, "autoAttach", true, Boolean.class);
      PrimitiveAssociationSemantics.set(wf, "allowAutoUpdate", true, Boolean.class);

      final Entity theScript = QueryOperations.<Entity>getFirst(AssociationSemantics.<Entity>getToMany(wf, "rules"));
      final ObsoleteScriptUsageMethods methods = (ObsoleteScriptUsageMethods) ServiceLocator.getBean("scriptUsageMethods");
      // Attaches the freshly loaded first rule to each collected project.
      Sequence.fromIterable(projects).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          methods.attach(it, theScript);
        }
      });
    }
  }

  @Override
  protected void packageProcessed(Entity pkg) {
    // Renames the package to the new workflow name, then recomputes the hash of the first rule's
    // script text. Each value is written only when it differs from what is stored.
    String name = WF_NAME;

    if (notEquals(PrimitiveAssociationSemantics.<String>get(pkg, "name", String.class, null), name)) {
      PrimitiveAssociationSemantics.set(pkg, "name", name, String.class);
    }

    Entity rule = QueryOperations.<Entity>getFirst(AssociationSemantics.<Entity>getToMany(pkg, "rules"));
    String hash = ScriptImpl.calculateScriptHash(PrimitiveAssociationSemantics.<String>getBlobAsString(rule, "script"));
    if (notEquals(PrimitiveAssociationSemantics.<String>get(rule, "originalHash", String.class, null), hash)) {
      PrimitiveAssociationSemantics.set(rule, "originalHash", hash, String.class);
    }
  }

  /**
   * Takes a workflow entity and returns the projects attached to any of its rules, flattened and
   * deduplicated.
   */
  private Iterable<Entity> getProjectUsages(Entity oldRule) {
    final ObsoleteScriptUsageMethods methods = (ObsoleteScriptUsageMethods) ServiceLocator.getBean("scriptUsageMethods");
    return QueryOperations.<Entity>distinct(Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(oldRule, "rules")).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return methods.getAttachedProjects(it);
      }
    }));
  }

  /**
   * Null-aware inequality: two nulls are equal, null against non-null is unequal, otherwise
   * equals() decides.
   */
  private static boolean notEquals(Object a, Object b) {
    return a != null ? !a.equals(b) : a != b;
  }
}
