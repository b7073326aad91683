package jetbrains.youtrack.workflow.ext

/** The message logged when a transformer script does not return a model string */
internal class VisualWorkflowsPreprocessorTransformClosure1x2(private val name: String, private val packageName: String) : () -> Any? {
    override fun invoke(): Any? = "Model transformer $name returned no model string for $packageName, skipping it"
}
