/*
 * Publishes four Spring beans, each a StatisticsFeatureDescription in the shared workflow
 * category. They name visual and JS workflow creation and import as separate features.
 */
package jetbrains.youtrack.workflow.statistics

import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The class and its bean methods are open because Kotlin types are final by default and Spring
 * subclasses configurations for proxying.
 */
@Configuration
open class WorkflowFeaturesConfiguration {
    private val categoryName = "workflow"

    @Bean
    open fun visualWorkflowCreatedFeature() = StatisticsFeatureDescription(categoryName, "visualCreated")

    @Bean
    open fun jsWorkflowCreatedFeature() = StatisticsFeatureDescription(categoryName, "jsCreated")


    @Bean
    open fun visualWorkflowImportedFeature() = StatisticsFeatureDescription(categoryName, "visualImported")

    @Bean
    open fun jsWorkflowImportedFeature() = StatisticsFeatureDescription(categoryName, "jsImported")
}
