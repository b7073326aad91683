/*
 * Builds a stateless action rule from a script object. The base visitor fills the shared rule
 * fields, then this visitor reads the required command and attaches it as the action event. It
 * also uses the command as the title when none was set, and optionally attaches a user input
 * declaration. The user input's type is resolved through RequirementsVisitor and checked against
 * the parametrized action's allowed types before it is stored.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.api.plugin.action.UserInputDeclaration
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.requiredString
import jetbrains.youtrack.scripts.persistent.string
import jetbrains.youtrack.scripts.visitors.RequirementsVisitor
import jetbrains.youtrack.workflow.model.ActionEvent
import jetbrains.youtrack.workflow.model.StatelessActionRule
import jetbrains.youtrack.workflow.model.StatelessRule
import jetbrains.youtrack.workflow.parser.parametrized.parametrizedActionTreeKeysProvider
import org.graalvm.polyglot.Value

class ActionRuleVisitor : StatelessRuleVisitor("action") {
    override fun createRule(jsRule: Value, ctx: ObjectVisitor.VisitingContext): StatelessRule =
        StatelessActionRule(ctx.scriptFullName)

    override fun visit(jsRule: Value, ctx: ObjectVisitor.VisitingContext): StatelessRule {
        val rule = super.visit(jsRule, ctx) as StatelessActionRule

        val cmd = jsRule.requiredString(ctx.toFqn("command"))
        rule.event = ActionEvent(cmd)
        // A rule declared without a title falls back to its command, so command "assign" also
        // yields the title "assign".
        if (rule.title == null) {
            rule.title = cmd
        }
        val userInputMember = jsRule.getProperty<Value>(ctx.toFqn("userInput"), "Object", Value::class.java)
        if (userInputMember != null) {
            // The same localized message serves both as retrieveType's failure text and as the
            // error for a type outside the allowed list.
            val typeName = RequirementsVisitor.retrieveType(userInputMember, ctx)
                { typeName -> getUnexpectedTypeMessage(typeName) }
                .removeSuffix(".fieldType")
            // A disallowed type fails the whole script with an exception carrying the script's
            // full name, so no rule is returned.
            if (!parametrizedActionTreeKeysProvider.allowedParamTypes.contains(typeName)) {
                throw ObjectVisitor.constructException(ctx.scriptFullName, getUnexpectedTypeMessage(typeName))
            }
            rule.userInputDeclaration =
                UserInputDeclaration(typeName, userInputMember.string("description"))
        }
        return rule
    }

    private fun getUnexpectedTypeMessage(typeName: String) =
        localizer.localizedMsg("ActionRuleVisitor.Unexpected_user_input_type_{0}_See_documentation_of_list_of_allowed_types", typeName)
}
