/*
 * Reports that no tag exists with the expected name. It builds on NoSuchValueProblem with its own
 * key and message, and always offers exactly one fix, which creates a tag with that name.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.requirement.TypeRequirement

class NoSuchTagProblem(project: XdProject,
                       typeRequirement: TypeRequirement,
                       entityValueResolver: EntityValueResolver,
                       expectedValue: String) : NoSuchValueProblem(project, typeRequirement, entityValueResolver, expectedValue) {

    override val problemKey: String
        get() = "tag_$expectedValue"

    override val message
        get() = localizer.localizedMsg("NoSuchTagProblem.No_tag_found_with_name{0}", expectedValue)

    /**
     * Each read builds a new one-element list whose single fix creates a tag named after the
     * expected value.
     */
    override val quickFixes: List<CreateTagQuickFix>
        get() = listOf(CreateTagQuickFix(expectedValue))

}
