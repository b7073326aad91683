/*
 * Specializes CommonFieldValueListener for XdUserGroup, keyed by group name, with a lazily
 * evaluated supplier of all group project custom fields.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import org.springframework.stereotype.Service

@Service
class UserGroupAsFieldValueListener : CommonFieldValueListener<XdUserGroup>(XdUserGroup, XdUserGroup::name, { XdGroupProjectCustomField.all() })
