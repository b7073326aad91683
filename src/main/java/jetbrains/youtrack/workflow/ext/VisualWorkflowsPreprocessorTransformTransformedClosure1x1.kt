package jetbrains.youtrack.workflow.ext

/** The message logged when a transformer script fails on a package's model */
internal class VisualWorkflowsPreprocessorTransformTransformedClosure1x1(private val name: String, private val packageName: String) : () -> Any? {
    override fun invoke(): Any? = "Model transformer $name failed on $packageName, skipping it"
}
