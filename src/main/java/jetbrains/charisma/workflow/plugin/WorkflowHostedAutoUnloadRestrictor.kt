/*
 * Decides whether the hosted instance may auto-unload: it takes the entries of enabled, non-import
 * plugin configurations and answers true only if none resolves to a StatelessOnScheduleRule.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.getPluggableObject
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.util.isInstanceOf
import org.springframework.stereotype.Service

/**
 * Entries shared by several configurations are deduplicated before lookup; with no enabled
 * configurations, unloading is allowed.
 */
@Service
class WorkflowHostedAutoUnloadRestrictor : HostedAutoUnloadRestrictor {

    // Unloading is blocked while an enabled, non-import configuration attaches an on-schedule rule
    override fun canAutoUnload(): Boolean = XdPluginEntryConfiguration.all()
        .filter { it.enabled eq true }
        .asSequence()
        .filterNot { it.pluginConfiguration.isInstanceOf("ImportConfiguration") }
        .map { it.entry }
        .toSet()
        .none { getPluggableObject(it) is StatelessOnScheduleRule }
}
