// Stand-in for the host product's configuration of the beans the module looks up by name but does not declare.
package jetbrains.youtrack.host

import jetbrains.charisma.customfields.simple.date.DateToDateTimeConverter
import jetbrains.youtrack.scripts.persistent.ScriptingClassShutter
import jetbrains.youtrack.scripts.persistent.ScriptingContextFactory
import jetbrains.youtrack.scripts.visitors.ScriptingApi
import jetbrains.youtrack.workflow.loaders.PredefinedWorkflowsLoader
import jetbrains.youtrack.workflow.model.WorkflowClassShutter
import jetbrains.youtrack.workflow.visitors.ObjectVisitors
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class HostConfiguration {
    @Bean
    open fun workflowClassShutter(): ScriptingClassShutter = WorkflowClassShutter()

    @Bean
    open fun workflowContextFactory(): ScriptingContextFactory = ScriptingContextFactory().apply { classShutter = workflowClassShutter() }

    /** Every visitor of the module, by key */
    /** The bundled workflows: the folder the setting `predefinedWorkflows` names (a system property) */
    @Bean
    open fun predefinedWorkflowsLoader() = PredefinedWorkflowsLoader(System.getProperty("predefinedWorkflows") ?: "")

    @Bean
    open fun dateToDateTimeConverter() = DateToDateTimeConverter()

    @Bean
    open fun objectVisitors(): ObjectVisitors = ObjectVisitors().apply { setVisitors(ScriptingApi.visitors.map { @Suppress("UNCHECKED_CAST") (it as jetbrains.youtrack.workflow.visitors.ObjectVisitor<out Any, Any>) }) }
}
