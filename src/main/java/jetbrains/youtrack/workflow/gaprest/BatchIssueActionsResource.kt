/*
 * Serves batch actions over a list of issues. Each endpoint first resolves the posted issues
 * through findSecuredOrNull, dropping any that cannot be found or seen. The two listing endpoints
 * wrap the action entities as EntityAction and sort them by name. The apply endpoint picks an
 * applicable action by exact name and builds an executing EntityAction for each issue.
 */
package jetbrains.youtrack.workflow.gaprest

import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces

import jetbrains.charisma.main.findSecuredOrNull
import jetbrains.charisma.persistent.EntityAction
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.api.plugin.actionsProviders
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.XodusDatabase

@RestInternal
@Path("actions")
@Produces("application/json")
class BatchIssueActionsResource : Resource<Entity> {
    @POST
    @Path("all")
    fun getEligibleActions(issues: List<Issue>): List<EntityAction> =
            actionsProviders.getAllIssueActions(getProjects(issues))
                    .map { EntityAction(it) }
                    .sortedBy { it.name }

    @POST
    @Path("applicable")
    fun getApplicableActions(issues: List<Issue>): List<EntityAction> =
            actionsProviders.getApplicableIssueActions(getEntities(issues))
                    .map { EntityAction(it) }
                    .sortedBy { it.name }

    @POST
    @Path("apply/{action}")
    fun applyAction(@PathParam("action") action: String, data: IssuesWithUserInput): EntityAction {
        val entities = getEntities(data.issues)
        // The name match is exact, and the first match wins if names repeat. A name with no match
        // gives NotFoundException.
        val actionEntity = actionsProviders.getApplicableIssueActions(entities, false)
                .firstOrNull { it.name == action }
                ?: throw NotFoundException("No applicable action found under the name '$action'")
        // provides distinguishes a userInput field that was omitted from one that was sent. An
        // omitted field yields null.
        val input = if (data.provides(IssuesWithUserInput::userInput)) data.userInput else null
        entities.forEach { issue ->
            EntityAction(actionEntity,
                    XodusDatabase.wrap(Issue::class.java, issue.entity),
                    issue.project
            ).apply {
                // userInput is assigned before executing in the same apply block, so it is already
                // set when executing becomes true.
                userInput = input
                executing = true
            }
        }
        // The returned wrapper has no issue or project and describes only the action.
        return EntityAction(actionEntity)
    }

    /**
     * Issues that are missing or hidden are silently dropped. An empty or fully hidden list gives
     * an empty result.
     */
    private fun getEntities(issues: List<Issue>): List<XdIssue> = issues.mapNotNull { it.findSecuredOrNull()?.xdEntity }

    private fun getProjects(issues: List<Issue>): List<XdProject> = issues.mapNotNull { it.findSecuredOrNull()?.project?.xdEntity }
}
