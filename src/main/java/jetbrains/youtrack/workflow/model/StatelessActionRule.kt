package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.api.plugin.action.UserInputDeclaration

class StatelessActionRule constructor(name: String) : StatelessRule(name) {
    /**
     * Stays null unless set after construction.
     */
    var userInputDeclaration: UserInputDeclaration? = null
}
