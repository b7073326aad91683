/*
 * Sets the "title" primitive property to null on every plugin entry, writing through the low-level
 * association API on the raw entity, and then marks the refactoring applied.
 */
package jetbrains.youtrack.workflow.refactorings

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.core.app.XdPluginEntry
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class RefactoringGetRidOfScriptTitle : WorkflowRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        XdPluginEntry.all().asSequence().forEach { script ->
            PrimitiveAssociationSemantics.set(script.entity, "title", null)
        }

        markApplied()
    }
}
