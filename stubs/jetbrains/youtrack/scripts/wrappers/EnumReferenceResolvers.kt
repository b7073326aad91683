// Stand-in for the host product's resolvers of the entities scripts name by a string: users by login, groups, tags and
// saved searches by name, issues by id.
package jetbrains.youtrack.scripts.wrappers

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class UserReferenceResolver : EnumReferenceResolver<XdUser> {
    override val typeName: String get() = XdUser.entityType
    override fun resolve(reference: String) = XdUser.findByLogin(reference)
}

@Component
class UserGroupReferenceResolver : EnumReferenceResolver<XdUserGroup> {
    override val typeName: String get() = XdUserGroup.entityType
    override fun resolve(reference: String) = XdUserGroup.find(reference)
}

@Component
class IssueTagReferenceResolver : EnumReferenceResolver<XdIssueTag> {
    override val typeName: String get() = XdIssueTag.entityType
    override fun resolve(reference: String) = XdIssueTag.all().asSequence().firstOrNull { it.name == reference }
}

@Component
class SavedQueryReferenceResolver : EnumReferenceResolver<XdSavedQuery> {
    override val typeName: String get() = XdSavedQuery.entityType
    override fun resolve(reference: String) = XdSavedQuery.all().asSequence().firstOrNull { it.name == reference }
}

@Component
class IssueReferenceResolver : EnumReferenceResolver<XdIssue> {
    override val typeName: String get() = XdIssue.entityType
    override fun resolve(reference: String) = XdIssue.all().asSequence().firstOrNull { it.idReadable == reference }
}
