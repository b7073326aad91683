/*
 * Spring service that tracks users, groups, projects, tags and saved queries that workflow rules
 * may refer to. Any addition or removal of these goes straight to loadedRulesLocal. An update is
 * reported only when the one identifying property kept for that type has changed.
 */
package jetbrains.youtrack.workflow.persistent

import com.jetbrains.teamsys.dnq.database.EntityOperations
import com.jetbrains.teamsys.dnq.database.reattachTransient
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlin.reflect.KMutableProperty1
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Service

@Service
internal class RequirableEntitiesListener : BaseWorkflowEntityListener<XdEntity>(XdUser, XdUserGroup, XdProject, XdIssueTag, XdSavedQuery) {
    /**
     * Keyed by entity type name and holding a property name, so that XdUser's type maps to login.
     * This lets lookups use the raw entity's type string.
     */
    private val meaningfulProps = listOf<Pair<XdLegacyEntityType<*>, KMutableProperty1<*, *>>>(
            XdUser to XdUser::login,
            XdUserGroup to XdUserGroup::name,
            XdProject to XdProject::name,
            XdIssueTag to XdIssueTag::name,
            XdSavedQuery to XdSavedQuery::name
    )
            .map { it.first.entityType to it.second.name }.toMap()

    override fun added(added: XdEntity) {
        loadedRulesLocal.entityAdded(added)
    }

    override fun removed(removed: XdEntity) {
        loadedRulesLocal.entityRemoved(removed)
    }

    override fun updated(old: XdEntity, current: XdEntity) {
        val name = meaningfulProps[old.entity.type]
        if (name != null) {
            // A user whose other properties change while the login stays the same is ignored; a
            // changed login calls entityChanged with the old entity.
            if (EntityOperations.hasChanges(old.entity.reattachTransient(), name)) {
                loadedRulesLocal.entityChanged(old)
            }
        }
    }
}
