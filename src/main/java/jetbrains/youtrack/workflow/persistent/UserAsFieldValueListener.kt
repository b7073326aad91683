/*
 * Sets up CommonFieldValueListener for users, keyed by login, where the user is a value of each
 * user custom field whose bundle aggregates that user.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Service

@Service
class UserAsFieldValueListener : CommonFieldValueListener<XdUser>(
    XdUser,
    XdUser::login,
    { user ->
        XdUserProjectCustomField.filter {
            it.bundle.aggregatedUsers contains user
        }
    }) {
}
