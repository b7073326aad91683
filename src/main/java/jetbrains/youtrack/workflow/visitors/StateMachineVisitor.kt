/*
 * Turns a script object into a StateMachine. Exactly one of "states" or "defaultMachine" must
 * describe the root machine. If "alternativeMachines" is present, each key builds a child machine
 * keyed by that name, using the same field settings read from the script object. One shared set
 * collects every state name and transition target across the root and child machines. Unless the
 * context is refreshing, EnumField requirements are added for the state field with those names and
 * for the type field with the alternative machine keys.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.requirement.FieldRequirement
import jetbrains.youtrack.scripts.requirement.TypeRequirement
import jetbrains.youtrack.workflow.Localization
import jetbrains.youtrack.workflow.model.StateMachine
import org.graalvm.polyglot.Value

class StateMachineVisitor : RuleVisitor<StateMachine>(setOf("stateMachine")) {

    override fun createRule(jsRule: Value, ctx: ObjectVisitor.VisitingContext) = StateMachine(ctx.scriptFullName)

    @Suppress("DuplicatedCode")
    override fun visit(jsRule: Value, ctx: ObjectVisitor.VisitingContext): StateMachine {
        val rule = constructRule(jsRule, ctx)
        val fieldValues = mutableSetOf<String>()
        val states = jsRule.getProperty<Value>(ctx.toFqn("states"), "Object", Value::class.java)
        val defaultMachine = jsRule.getProperty<Value>(ctx.toFqn("defaultMachine"), "Object", Value::class.java)
        // Acts as an exclusive-or check, so declaring both properties or neither one throws.
        if (states == null && defaultMachine == null || states != null && defaultMachine != null)
            throw ObjectVisitor.constructException(ctx.scriptFullName, Localization.stateMachineShouldDeclareStatesOrDefaultMachine())
        // The trailing throw cannot be reached after the check above and only satisfies the
        // non-null parameter type.
        visitStates("states", states ?: defaultMachine ?: throw IllegalArgumentException(), rule, fieldValues, ctx)
        // Runs after the root states, so the shared fieldValues set ends up holding names from the
        // root and from every child machine.
        addPerTypeMachines(rule, jsRule, ctx, fieldValues)
        // When the context is refreshing, the rule is rebuilt without adding requirements.
        if (!ctx.isRefreshing) {
            addRequirement(rule, rule.fieldName, fieldValues)
        }
        return rule
    }

    private fun addPerTypeMachines(
        rule: StateMachine,
        jsRule: Value,
        ctx: ObjectVisitor.VisitingContext,
        fieldValues: MutableSet<String>
    ) {
        val typeFieldName = rule.typeFieldName
        val perTypeMachines = jsRule.getProperty<Value>(ctx.toFqn("alternativeMachines"), "Object", Value::class.java)
        // alternativeMachines and typeFieldName must be declared together
        if (perTypeMachines == null != (typeFieldName == null)) {
            throw ObjectVisitor.constructException(
                ctx.scriptFullName,
                Localization.stateMachineShouldDeclareAlternativeMachinesAndTypeField()
            )
        }
        if (perTypeMachines != null && typeFieldName != null) {
            // The comparison ignores case, so "State" and "state" are rejected as the same field.
            if (rule.fieldName.equals(typeFieldName, true)) {
                throw ObjectVisitor.constructException(
                    ctx.scriptFullName,
                    Localization.typeFieldNameAndStateFieldNameCantReferToSameField()
                )
            }
            val typeNames = mutableSetOf<String>()
            for (typeName in perTypeMachines.memberKeys) {
                typeNames.add(typeName)
                val subStates = perTypeMachines.getMember(typeName)
                // Each child re-reads fieldName and typeFieldName from the same script object, so
                // children carry the parent's field names.
                val childRule = constructRule(jsRule, ctx)
                rule.childMachines[typeName] = childRule
                visitStates("alternativeMachines.$typeName", subStates, childRule, fieldValues, ctx)
            }
            if (!ctx.isRefreshing) {
                addRequirement(rule, typeFieldName, typeNames)
            }
        }
    }

    private fun addRequirement(rule: StateMachine, fieldName: String, fieldValues: Iterable<String>) {
        // Requires that the rule already has at least one requirement and that the first one is a
        // TypeRequirement. Otherwise first() or the cast throws.
        val typeRequirement = (rule.requirements.first() as TypeRequirement)
        // A field requirement that already exists is reused as it is, so its enum values are not
        // replaced by the collected values.
        val fr = typeRequirement.fields.find { it.name == fieldName } ?: FieldRequirement(fieldName).apply {
            type = TypeRequirement("EnumField").also { it.values = fieldValues.toList() }
        }
        typeRequirement.fields = typeRequirement.fields.union(listOf(fr))
    }

    private fun constructRule(jsRule: Value, ctx: ObjectVisitor.VisitingContext): StateMachine {
        val rule = super.visit(jsRule, ctx) as StateMachine
        val fName = jsRule.getProperty<String>(ctx.toFqn("fieldName"), "string", String::class.java)
        val sfName = jsRule.getProperty<String>(ctx.toFqn("stateFieldName"), "string", String::class.java)
        // Exactly one of fieldName and stateFieldName must be set. Setting both or neither throws.
        if (fName == null && sfName == null || fName != null && sfName != null) {
            throw ObjectVisitor.constructException(
                ctx.scriptFullName,
                localizer.localizedMsg("StateMachineVisitor.A_state_machine_should_declare_either_fieldName_or_stateFiledName")
            )
        }

        // The empty-string fallback cannot be reached after the check above.
        rule.fieldName = fName ?: sfName ?: ""
        rule.typeFieldName = jsRule.getProperty(ctx.toFqn("typeFieldName"), "string", String::class.java)
        return rule
    }

    private fun visitStates(prefix: String, states: Value, rule: StateMachine, fieldValues: MutableSet<String>, ctx: ObjectVisitor.VisitingContext) {
        // Only a state whose "initial" property is exactly true counts as initial. A missing or
        // false value is skipped.
        val initialStateNames = states.memberKeys.mapNotNull { name ->
            val stateObject = states.getMember(name)

            val initial = stateObject.getProperty<Boolean>(ctx.toFqn("$prefix.$name.initial"), "boolean", Boolean::class.java) == true
            if (initial) name else null
        }
        // With states a (initial: true) and b, the list is ["a"], so getOrCreateState is called
        // for "a" before any other state. Two initial states throw with both names joined in the
        // message.
        when (initialStateNames.size) {
            0 -> throw ObjectVisitor.constructException(
                ctx.scriptFullName,
                Localization.stateMachineMustHaveOneInitialState()
            )
            1 -> rule.getOrCreateState(initialStateNames[0])
            in 2..1000 -> throw ObjectVisitor.constructException(
                ctx.scriptFullName,
                Localization.onlyOneInitialState(initialStateNames.joinToString())
            )
        }

        for (stateName in states.memberKeys) {
            val state = rule.getOrCreateState(stateName)
            // Every declared state name joins the enum values for the state field requirement.
            fieldValues.add(stateName)
            rule.states[stateName] = state
            val stateObject = states.getMember(stateName)

            state.enter = findAction(stateObject, ctx.toFqn(ctx.toFqn("$prefix.$stateName.onEnter")))
            state.exit = findAction(stateObject, ctx.toFqn(ctx.toFqn("$prefix.$stateName.onExit")))

            val transitions = stateObject.getRequiredProperty<Value>(ctx.toFqn("$prefix.$stateName.transitions"), "Object", Value::class.java)

            for (transitionName in transitions.memberKeys) {
                val transitionObject = transitions.getMember(transitionName)

                // Accepts "after" as either a Long or a Double so that fractional script numbers
                // are still read.
                val after = transitionObject.getProperty<Any>(
                    ctx.toFqn("$prefix.$stateName.transitions.$transitionName.after"),
                    "number|number",
                    Long::class.java,
                    Double::class.javaObjectType
                )
                val action = findAction(transitionObject, ctx.toFqn("$prefix.$stateName.transitions.$transitionName.action"))
                // A transition without "after" becomes an event named by the transition. One with
                // "after" becomes a time event.
                val event =
                    if (after == null) {
                        state.createEvent(transitionName)
                    } else {
                        // The conversion truncates a Double toward zero, so 1.9 becomes 1.
                        val afterNumber = if (after is Long) after else (after as Double).toLong()
                        state.createTimeEvent(rule, afterNumber)
                    }
                val guard = findGuard(transitionObject, ctx.toFqn("$prefix.$stateName.transitions.$transitionName.guard"))
                val targetState = transitionObject.getRequiredProperty<String>(
                    ctx.toFqn("$prefix.$stateName.transitions.$transitionName.targetState"),
                    "string",
                    String::class.java
                )
                // Targets are added too, so a state that appears only as a transition target still
                // becomes an allowed field value.
                fieldValues.add(targetState)
                state.addTransition(event, guard, action, rule.getState(true, targetState))
            }
        }
    }
}
