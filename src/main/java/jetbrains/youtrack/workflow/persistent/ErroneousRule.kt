package jetbrains.youtrack.workflow.persistent

private class ErroneousRule(
    val e: Exception,
    ruleFqName: String
) : NotARule(ruleFqName)
