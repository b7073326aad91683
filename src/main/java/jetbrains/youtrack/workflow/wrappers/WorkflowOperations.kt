/*
 * Provides static helpers that workflow scripts call to read a project field's allowed values and
 * to run issue searches. getValuesFor takes a project wrapper and a field name and returns the
 * field's bundle elements as an immutable wrapped sequence. getProjectEntityValueResolver narrows
 * any wrapper to a project entity before asking for a resolver. getIssues runs a search as a given
 * user, optionally inside a context folder. Each method returns an empty ArrayWrapper when its
 * input does not resolve to the expected entity type.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.persistent.sortOrder.hierarchyRootsOrderProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.scripts.wrappers.ArrayWrapper
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import jetbrains.youtrack.scripts.wrappers.valueResolveUtil
import jetbrains.youtrack.scripts.wrappers.immutableWrapperUtil
import jetbrains.youtrack.core.security.principalManager
import jetbrains.charisma.parser.requestBuilderFactory
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable

class WorkflowOperations {
  companion object {
    /**
     * A single shared empty result that every early exit returning EMPTY reuses across calls.
     */
    private val EMPTY = ArrayWrapper(null)
    /**
     * The order matters because getIssues tries these types in sequence and keeps the first one
     * that unwraps, so a project match wins over a saved query or a tag.
     */
    private val ISSUE_FOLDER_TYPES = listOf(XdProject.entityType, XdSavedQuery.entityType, XdIssueTag.entityType)

    @JvmStatic fun getValuesFor(iterableWrapperFactory: IterableWrapperFactory, projectWrapper: PersistentEntityWrapper?, fieldName: String): WorkflowSequence {
      if (projectWrapper == null) {
        return ArrayWrapper(null)
      }

      val entity = projectWrapper.entity

      // Only project entities qualify, so a wrapper around any other entity type yields EMPTY
      // rather than an error.
      val projectEntity = if (entity.type == XdProject.entityType) entity else null
      projectEntity ?: return EMPTY

      val project = projectEntity.toXd<XdProject>()
      project ?: return EMPTY

      val projectCustomField = getProjectCustomField(project, fieldName)

      // Only bundle-backed fields have an enumerable set of values, so a field of another kind, or
      // one not found in the project, gives EMPTY.
      val field = projectCustomField as? XdBundleProjectCustomField

      field ?: return EMPTY

      val bundle = field.bundle ?: return EMPTY

      // The elements keep the bundle's sort order, and that order carries into the returned
      // sequence.
      val fields = bundle.getSortedElements()

      val propertyValueResolver = valueResolveUtil.getPropertyValueResolver(iterableWrapperFactory, project.entity, "Issue", fieldName)
      // Unlike the earlier exits, a missing resolver throws, because here the field exists and has
      // a bundle but cannot be wrapped for scripts.
      propertyValueResolver ?: throw LocalizedLogicException(LocalizationObject("WorkflowOperations.Can_not_resolve_property_{0}_{1}in_project_{2}", "Issue", fieldName, project.name))

      return immutableWrapperUtil.wrapImmutable(propertyValueResolver, fields.asIterable())
    }

    @JvmStatic fun getProjectEntityValueResolver(iterableWrapperFactory: IterableWrapperFactory, projectWrapper: PersistentEntityWrapper?, typeName: String, multiple: Boolean): EntityValueResolver {
      val entity: Entity?
      val wrappedEntity = projectWrapper?.entity

      // A wrapper that is not a project passes null on, so the resolver is built without a project
      // instead of failing.
      if (wrappedEntity != null && wrappedEntity.type == XdProject.entityType) {
        entity = wrappedEntity
      } else {
        entity = null;
      }

      return valueResolveUtil.getProjectEntityValueResolver(iterableWrapperFactory, entity, typeName, multiple)
    }

    @JvmStatic fun getIssues(iterableWrapperFactory: IterableWrapperFactory, userWrapper: PersistentEntityWrapper?, contextFolderWrapper: Any?, query: String?): WorkflowSequence {
      val entity = userWrapper?.entity
      entity ?: return EMPTY

      val userEntity = if (entity.type == XdUser.entityType) entity else null
      userEntity?: return EMPTY

      val meUser = userEntity.toXd<XdUser>()
      meUser?: return EMPTY

      // the query runs on behalf of the given user
      val user = meUser.entity
      val manager = principalManager
      try {
        // The unset call in finally pairs with this one, so the temporary principal is cleared on
        // every exit, including the early return and any exception.
        manager.setTemporaryServerPrincipal(user)
        // the context folder is taken from the first issue folder type the wrapper resolves to
        val contextFolder = if (contextFolderWrapper == null) null else ISSUE_FOLDER_TYPES.asSequence().mapNotNull { getProjectEntityValueResolver(iterableWrapperFactory, null, it, false).unwrap(contextFolderWrapper) as? Entity }.firstOrNull()?.toXd<XdIssueFolder>()
        // A non-null wrapper that matches none of the folder types returns an empty result instead
        // of running the search with no folder.
        if (contextFolder == null && contextFolderWrapper != null) {
          return ArrayWrapper(null)
        }

        // A null query is sent to the builder as an empty string.
        val builder = requestBuilderFactory.newRequestBuilder(query ?: "",contextFolder)
        val queryIssues = builder.me(meUser).secure().sort().issues().entityIterable
        // If the folder has an ordered-issues provider, its custom order replaces the query's
        // sort; with no folder or no provider, the sorted query result is used unchanged.
        val customOrderedIssues = contextFolder?.let { hierarchyRootsOrderProvider.getOrderedIssuesProvider(it)?.applyCustomOrder(queryIssues, null) }
        val result = customOrderedIssues ?: queryIssues
        return valueResolveUtil.getValueResolver(iterableWrapperFactory).wrap(result) as WorkflowSequence
      } finally {
        manager.unsetTemporaryServerPrincipal()
      }
    }
  }
}
