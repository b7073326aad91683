package jetbrains.youtrack.workflow.ext

/** The message logged when a transformer script leaves the model as it was */
internal class VisualWorkflowsPreprocessorTransformClosure1x3(private val name: String) : () -> Any? {
    override fun invoke(): Any? = "Model transformer $name made no changes"
}
