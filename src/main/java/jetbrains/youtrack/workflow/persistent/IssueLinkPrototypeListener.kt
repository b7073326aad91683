/*
 * Passes additions, removals and updates of issue link prototypes on to loadedRulesLocal,
 * reporting an update only when a name or link-direction property changed.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class IssueLinkPrototypeListener : BaseWorkflowEntityListener<XdIssueLinkPrototype>(XdIssueLinkPrototype) {
    /**
     * Only changes to these name and direction-label properties, plain or localized, are passed
     * on, and other edits are ignored.
     */
    private val meaningfulProps = listOf(
        XdIssueLinkPrototype::name,
        XdIssueLinkPrototype::localizedName,
        XdIssueLinkPrototype::sourceToTarget,
        XdIssueLinkPrototype::localizedSourceToTarget,
        XdIssueLinkPrototype::targetToSource,
        XdIssueLinkPrototype::localizedTargetToSource
    )

    override fun added(added: XdIssueLinkPrototype) {
        loadedRulesLocal.issueLinkPrototypeAdded(added)
    }

    override fun removed(removed: XdIssueLinkPrototype) {
        loadedRulesLocal.issueLinkPrototypeRemoved(removed)
    }

    override fun updated(old: XdIssueLinkPrototype, current: XdIssueLinkPrototype) {
        // any stops at the first changed property, so one change notification is sent however many
        // of these properties changed.
        if (meaningfulProps.any { old.hasChanges(it) }) {
            loadedRulesLocal.issueLinkPrototypeChanged(old, current)
        }
    }
}
