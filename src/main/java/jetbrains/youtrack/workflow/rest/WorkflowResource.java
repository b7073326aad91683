/*
 * A JAX-RS resource under /workflow, run inside a transaction, that serves workflow packages
 * stored as entities, answering in XML or JSON. Every endpoint that names a workflow first goes
 * through the private checkAccess pair, which finds the entity and turns each failed condition
 * into a 404 or 403 before any data is read or changed. Read endpoints return stored blobs,
 * project and type metadata, generated JS stubs, or a list of workflows with their rules and
 * attached projects. The upload and delete endpoints change entities, flush the current transient
 * session, and answer 204 with no body.
 */
package jetbrains.youtrack.workflow.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.customfields.meta.Workflow;
import jetbrains.charisma.persistence.customfields.meta.WorkflowRule;
import jetbrains.charisma.persistence.customfields.meta.Workflows;
import jetbrains.charisma.persistence.customfields.meta.YCustomField;
import jetbrains.charisma.persistence.customfields.meta.YProject;
import jetbrains.charisma.persistence.customfields.meta.YProjects;
import jetbrains.charisma.persistence.customfields.meta.YType;
import jetbrains.charisma.persistence.customfields.meta.YTypeReference;
import jetbrains.charisma.persistence.customfields.meta.YWorkflowVersion;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.rest.HasPermissionSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.persistent.UserImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;
import jetbrains.youtrack.scripts.ydata.YDataLoader;
import jetbrains.youtrack.workflow.ObsoleteScriptUsageMethods;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import webr.framework.controller.CentralManager;

@Path("/workflow")
@Transactional
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class WorkflowResource implements Resource {
  // Shared by all requests: upload names are logged at info level and stub generation failures at
  // error level.
  protected static Log log = LogFactory.getLog(WorkflowResource.class);

  public WorkflowResource() {
  }

  @GET
  @Path("/editable")
  public Response get_Editable(@QueryParam("workflowName") String workflowName) {
    // A non-empty name checks UPDATE access on that one workflow, passing false so a read-only
    // workflow still counts as editable. With no name, the caller needs either UPDATE_PROJECT or
    // ADMIN_READ_APP, and is refused only when both are missing.
    if (workflowName != null && workflowName.length() > 0) {
      checkAccess(workflowName, Operation.UPDATE, false);
    } else if (!((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.UPDATE_PROJECT, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) && !((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      String message = String.format("You have no permission to read workflows.");
      throw new ForbiddenException(message);
    }
    // The empty 200 carries no body, so callers learn the answer from the status code alone.
    return Response.ok().build();
  }

  @GET
  @Path("/version")
  public YWorkflowVersion get_Version() {
    // Name, version and build all come from the centralManager bean, one lookup per value.
    return new YWorkflowVersion(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName(), ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion(), ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild());
  }

  @GET
  @Path("/types")
  public YProjects get_Types(@QueryParam("projectId") String projectId) {
    // The permission check runs before the loader is touched, so a refused caller causes no data
    // loading.
    HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, null);
    // Delegates to the public static helper, which also remaps some type names.
    return retrieveAndTransformYProjects(projectId);
  }

  @GET
  @Path("/stubs")
  @Produces("application/text")
  public Response get_Stubs() {
    HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, null);
    // Any Throwable from stub generation is logged and turned into a bare 500 rather than
    // propagating out of the resource.
    try {
      return Response.ok(((YDataLoader) ServiceLocator.getBean("yDataLoader")).getWorkflowJsStubs()).header("Content-Disposition", "attachment; filename=\"stubs.js\"").build();
    } catch (Throwable t) {
      if (log.isErrorEnabled()) {
        log.error("", t);
      }
      return Response.serverError().build();
    }
  }

  @GET
  @Path("/model")
  @Produces("application/octet-stream")
  public InputStream get_Model(@QueryParam("workflowName") String workflowName) {
    // Passing true rejects read-only workflows before the model blob's content is streamed back.
    Entity w = checkAccess(workflowName, Operation.READ, true);
    return PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(w, "model"), "content");
  }

  @GET
  @Path("/distributive/{fileName}")
  @Produces("application/zip")
  public Response get_DistributiveFileName(@PathParam("fileName") String fileName) {
    String workflowName = fileName;
    // Only a trailing ".zip" is stripped. For example "deploy.zip" (length 10) becomes
    // substring(0, 6) = "deploy", while a name without the suffix is used as given.
    if (workflowName.endsWith(".zip")) {
      workflowName = StringUtils.substring(workflowName, 0, workflowName.length() - 4);
    }
    Entity w = checkAccess(workflowName, Operation.READ, true);
    // The attachment name always has ".zip" added back, so "deploy" and "deploy.zip" both download
    // as deploy.zip.
    return Response.ok(PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(w, "model"), "content")).header("Content-Disposition", "attachment; filename=\"" + workflowName + ".zip\"")
        .build();
  }

  @GET
  public Workflows get() {
    final List<Workflow> workflows = ListSequence.fromList(new ArrayList<Workflow>());
    final ObsoleteScriptUsageMethods methods = (ObsoleteScriptUsageMethods) ServiceLocator.getBean("scriptUsageMethods");
    // The list keeps only workflows the caller may READ that are not read-only and are MPS
    // packages, which matches the gates checkAccess uses for single-workflow reads.
    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("Workflow"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(it, "Workflow")).isAccessible(Operation.READ, it) && !(Boolean) PrimitiveAssociationSemantics.get(it, "readOnly", Boolean.class, null) && ((WorkflowImpl) DnqUtils.getPersistentClassInstance(it, "Workflow")).isMpsPackage(it);
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // "<no user>" is passed as the fallback for the login of the updatedBy link.
        Workflow workflow = new Workflow((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null), (Boolean) PrimitiveAssociationSemantics.get(it, "readOnly", Boolean.class, null), (Long) PrimitiveAssociationSemantics.get(it, "updated", null), (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "updatedBy"), "login", String.class, "<no user>"));
        // This select is lazy; it is evaluated once, by toListSequence, when the rules are set on
        // the workflow below.
        Iterable<WorkflowRule> workflowRules = Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(it, "rules"))).select(new ISelector<Entity, WorkflowRule>() {
          public WorkflowRule select(Entity rule) {
            WorkflowRule workflowRule = new WorkflowRule((String) PrimitiveAssociationSemantics.get(rule, "name", String.class, null));
            // Each rule lists the names of its attached projects, with IssueFolderImpl's null name
            // passed as the fallback for a project name.
            workflowRule.setProjects(Sequence.fromIterable(((Iterable<Entity>) methods.getAttachedProjects(rule))).select(new ISelector<Entity, String>() {
              public String select(Entity project) {
                return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
              }
            }).toListSequence());
            return workflowRule;
          }
        });
        workflow.setRules(Sequence.fromIterable(workflowRules).toListSequence());
        ListSequence.fromList(workflows).addElement(workflow);
      }
    });
    return new Workflows(workflows);
  }

  @POST
  public Response post(@QueryParam("autoAttachNewRulesToProjectId") String autoAttachNewRulesToProjectId) {
    final ObsoleteScriptUsageMethods methods = (ObsoleteScriptUsageMethods) ServiceLocator.getBean("scriptUsageMethods");
    for (DiskFileItem f : Sequence.fromIterable(((Iterable<DiskFileItem>) FileUploadRequestProcessor.getFileItems()))) {
      if (log.isInfoEnabled()) {
        log.info("Uploading workflow package [" + f.getName() + "]");
      }
      // The mutable holder lets the anonymous visitor below read the project chosen for this file.
      final Wrappers._T<Entity> project = new Wrappers._T<Entity>(null);
      if (autoAttachNewRulesToProjectId != null && autoAttachNewRulesToProjectId.length() > 0) {
        // The project is resolved again for each file. An unknown id fails with 404 before that
        // file's workflow is updated.
        project.value = ProjectImpl.findProject(autoAttachNewRulesToProjectId);
        if (EntityOperations.equals(project.value, null)) {
          throw new RESTNotFoundException("Project is not found [" + autoAttachNewRulesToProjectId + "]");
        }
      }
      Entity workflow;
      try {
        // Errors from the package update are mapped to HTTP statuses: SecurityException becomes
        // 403 and IOException becomes 400.
        workflow = WorkflowImpl.update(f);
      } catch (SecurityException e) {
        throw new ForbiddenException(e.getMessage());
      } catch (IOException ex) {
        throw new BadRequestException(ex.getMessage());
      }
      // UPDATE rights on the project are checked only after the workflow itself was updated. Every
      // rule of the uploaded workflow is then attached to the project, not just rules the upload
      // added.
      if (!EntityOperations.equals(project.value, null)) {
        if (!((ProjectImpl) DnqUtils.getPersistentClassInstance(project.value, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), project.value)) {
          throw new ForbiddenException("No rights to attach workflow to project [" + autoAttachNewRulesToProjectId + "]");
        }
        Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(workflow, "rules"))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            methods.attach(project.value, it);
          }
        });
      }
    }
    // Only one flush runs, after all files are handled, before answering 204.
    DnqUtils.getCurrentTransientSession().flush();
    return Response.status(Response.Status.NO_CONTENT).build();
  }

  @DELETE
  @Path("/{workflowName}")
  public Response delete_WorkflowName(@PathParam("workflowName") String workflowName) {
    // Passing false means a read-only workflow can still be deleted, provided the DELETE access
    // check passes.
    Entity w = checkAccess(workflowName, Operation.DELETE, false);
    EntityOperations.remove(w);
    // The flush writes out the removal before the 204 is returned.
    DnqUtils.getCurrentTransientSession().flush();
    return Response.status(Response.Status.NO_CONTENT).build();
  }

  // The checks run in a fixed order: an unknown name gives 404, then a read-only workflow (only
  // when the flag is set) gives 403, then a workflow that is not an MPS package gives 403, and
  // last the per-operation access rule.
  private Entity checkAccess(String workflowName, Operation operation, boolean forReadingOrEditing) {
    Entity w = WorkflowImpl.find(workflowName);
    if (EntityOperations.equals(w, null)) {
      throw new RESTNotFoundException("Workflow is not found [" + workflowName + "]");
    }
    if (forReadingOrEditing && (Boolean) PrimitiveAssociationSemantics.get(w, "readOnly", Boolean.class, null)) {
      throw new ForbiddenException("Workflow [" + workflowName + "] is 'read only'");
    }
    if (!((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).isMpsPackage(w)) {
      throw new ForbiddenException("Workflow [" + workflowName + "] can not be retrieved via this resource");
    }
    checkAccess(w, operation);
    return w;
  }

  private void checkAccess(@NotNull Entity w, Operation operation) {
    // A null message means the operation is allowed; any other text becomes the body of the 403.
    String m = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).getAccessMessage(operation, w);
    if (m != null) {
      throw new ForbiddenException(m);
    }
  }

  // Loads the project metadata and rewrites two field type names, dateTime to instant and text to
  // string, in every project and in the project defaults. Bundles, types and groups pass through
  // unchanged.
  public static YProjects retrieveAndTransformYProjects(String projectId) {
    final Map<String, String> toReplace = new HashMap<String, String>();
    final YProjects yProjects = ((YDataLoader) ServiceLocator.getBean("yDataLoader")).getYProjects(projectId);
    toReplace.put("dateTime", "instant");
    toReplace.put("text", "string");
    // The project list is rebuilt rather than edited, so the loader's own YProjects object is left
    // unchanged.
    return new YProjects(yProjects.getBundles(), yProjects.getTypes(), ListSequence.fromList(yProjects.getProjects()).select(new ISelector<YProject, YProject>() {
      public YProject select(YProject it) {
        return replaceTypes(it, toReplace, yProjects.getTypes());
      }
    }).toListSequence(), replaceTypes(yProjects.getProjectDefaults(), toReplace, yProjects.getTypes()), yProjects.getGroups());
  }

  // Copies the project, swapping each field whose type name is in the mapping for a field of the mapped type
  private static YProject replaceTypes(YProject yProject, final Map<String, String> mapping, final List<YType> yTypes) {
    Iterable<YCustomField> modifiedFields = ListSequence.fromList(yProject.getFields()).select(new ISelector<YCustomField, YCustomField>() {
      public YCustomField select(YCustomField it) {
        // The lookup uses the field type's name. A field whose type is not in the mapping is
        // returned as the same instance.
        String newName = mapping.get(it.getType().getName());
        if (newName != null) {
          // The replacement type is looked up by name in the loader's own type list. For example,
          // a "text" field gets the YType named "string".
          YType newType = ListSequence.<YType>fromList(yTypes).findFirst(new IWhereFilter<YType>() {
            public boolean accept(YType it) {
              return newName.equals(it.getName());
            }
          });
          // The copy keeps the name, localized name, domain and id, and the original cardinality
          // carries over into the new type reference.
          YCustomField newField = new YCustomField(it.getName(), it.getLocalizedName(), it.getDomain(), it.getId());
          newField.setTypeRef(new YTypeReference(newType, it.getTypeRef().getCardinality()));
          return newField;
        }
        return it;
      }
    });
    // Links are reused as they are; only the field list is replaced.
    return new YProject(yProject.getName(), Sequence.fromIterable(modifiedFields).toListSequence(), yProject.getLinks());
  }
}
