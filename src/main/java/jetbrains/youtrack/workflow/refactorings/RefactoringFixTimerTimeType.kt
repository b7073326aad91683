/*
 * Converts one date custom field prototype to date-time: the first one named "Timer time" used in
 * a project that has either work-timer workflow package configured. The prototype is passed to the
 * injected converter. If no prototype qualifies, nothing is converted. Either way the refactoring
 * is then marked applied.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.dateFieldType
import jetbrains.charisma.customfields.simple.date.DateToDateTimeConverter
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.scripts.persistent.pluginEntryConfigurations
import kotlinx.dnq.query.asSequence
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class RefactoringFixTimerTimeType : WorkflowRefactoring() {

    @Autowired
    private lateinit var converter: DateToDateTimeConverter

    override fun apply(meta: XdApplicationMetaData) {
        // Only the first match is converted, and any later matching prototypes are left as date
        // fields.
        XdCustomFieldPrototype.all().asSequence()
            .firstOrNull { field ->
                field.typeName == dateFieldType.name && field.name == "Timer time" &&
                        field.instances.asSequence().any { instance ->
                            instance.project.pluginEntryConfigurations.asSequence().any { rule ->
                                rule.entry.plugin.name in listOf(
                                    "@jetbrains/youtrack-workflow-work-timer",
                                    "@jetbrains/youtrack-workflow-standalone-work-timer"
                                )
                            }
                        }
            }?.let { field ->
                converter.convert(field)
            }

        // This is reached whether or not a field matched, so a missing timer field still completes
        // the refactoring.
        markApplied()
    }
}
