/*
 * Gives workflow scripts lookups that turn a login or a group name into a value for user-type and
 * group-type project custom fields. Both functions turn a null argument straight into a null
 * result without any lookup. Otherwise, the user lookup searches the receiving field's bundle. The
 * group lookup resolves the name through a search on user groups by name.
 */
package jetbrains.youtrack.workflow.api

import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.scripts.extensions.findByName

/**
 * Only this field's bundle is searched for the login, via findElement, so the result is null both
 * for a null login and for a login the bundle does not yield.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Returns the value that matches the specified login in a custom field that stores values as a user type.")
@ApiDocReturns("The user with the specified login. This user can be set as the value for a field that stores a user type.")
@ApiVisualIgnore
fun XdUserProjectCustomField.findValueByLogin(
    @ApiDoc("The user login to search for in the set of values for the custom field.")
    login: String?
): XdUser? = login?.let { bundle.findElement(it) }

/**
 * The receiving field is not consulted here: the name goes straight to XdUserGroup.findByName, and
 * the return type is inferred from that call.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Returns the value that matches the specified name in a custom field that stores values as a user group.")
@ApiDocReturns("The group with the specified name. This group can be set as the value for a field that stores a user group.")
@ApiVisualIgnore
fun XdGroupProjectCustomField.findValueByName(
    @ApiDoc("The name of the group to search for in the set of values for the custom field.")
    name: String?
) = name?.let { XdUserGroup.findByName(it) }
