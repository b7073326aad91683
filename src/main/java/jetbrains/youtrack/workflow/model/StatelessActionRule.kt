package jetbrains.youtrack.workflow.model

class StatelessActionRule constructor(name: String) : StatelessRule(name)
