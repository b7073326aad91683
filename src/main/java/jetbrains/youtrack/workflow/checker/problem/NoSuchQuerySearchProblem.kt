/*
 * Reports that no saved search exists with the expected name. Project, requirement, resolver and
 * value are handed to NoSuchValueProblem, while this class supplies its own key and localized
 * message built from the expected value.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.requirement.TypeRequirement

class NoSuchQuerySearchProblem(project: XdProject,
                               typeRequirement: TypeRequirement?,
                               entityValueResolver: EntityValueResolver?,
                               expectedValue: String) : NoSuchValueProblem(project, typeRequirement, entityValueResolver, expectedValue) {

    /**
     * Its own key uses the "query_" prefix, even though its message key names it a saved search.
     */
    override val problemKey: String
        get() = "query_$expectedValue"

    override val message
        get() = localizer.localizedMsg("NoSuchSavedSearchProblem.No_Saved_Search_found_with_name_{0}", expectedValue)
}
