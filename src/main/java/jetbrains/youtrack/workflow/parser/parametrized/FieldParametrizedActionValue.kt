/*
 * Action value for a field parameter that allows an executor only when the selected projects,
 * tested through context.allSelectedProjects, are among the projects where the logged-in user may
 * read the field.
 */
package jetbrains.youtrack.workflow.parser.parametrized

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.plugin.customFieldsSecurity
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.core.security.loggedInUser
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.mapDistinct

class FieldParametrizedActionValue(source: IFieldValue<XdField>) : ParametrizedActionValue<XdField>(source) {

    override fun canCreateExecutor(
            context: ICommandContext,
            commandType: PredefinedCommandType?,
            field: IField?,
            isSuggest: Boolean
    ): Boolean {
        // A value without a field, or a field without a bundle, cannot be checked and is refused.
        val bundle = value.fieldValue?.bundle ?: return false
        // Collects the distinct projects of the project custom fields that the user may read for
        // this bundle under UNSORTED_READ access.
        val availableProjects = customFieldsSecurity.getPermittedProjectCustomFields(
                loggedInUser,
                bundle,
                Security.CustomFieldsAccess.UNSORTED_READ
        ).mapDistinct(XdProjectCustomField::project)
        return context.allSelectedProjects { availableProjects.contains(it) }
    }
}
