// Stand-in for the host product's route of commands: `POST /api/commands` with {"query": "<command>", "issues":
// ["<issue id>", ...]} applies the command to the issues as the current user, in one transaction.
package jetbrains.youtrack.host

import jetbrains.youtrack.context.CommandContext
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.springframework.stereotype.Component
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Component
@Path("commands")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
class CommandsResource {
    class Command {
        var query: String = ""
        /** `PROJECT-number` or entity ids */
        var issues: List<String> = emptyList()
    }

    @POST
    fun apply(command: Command): Command {
        // a failure is mapped like any other: the module's mappers for its exceptions, 400 for other logic errors
        transactional {
            val issues = command.issues.map { id -> findIssue(id) ?: throw NotFoundException("Issue $id not found") }
            val executors = CommandParser(CommandContext(loggedInUser, issues)).parse(command.query)
            issues.forEach { issue -> executors.forEach { it.execute(issue) } }
        }
        return command
    }

    private fun findIssue(id: String): XdIssue? = (XdIssue.findById(id) ?: XdIssue.filter { it.idReadable eq id }.firstOrNull())
        ?.takeIf { isAccessible(it, Operation.READ, loggedInUser) }
}

/** A 400 response; the error mapper writes the message as the error's description */
fun badRequest(message: String?) = BadRequestException(message)
