/*
 * Reports that a project lacks a field that a workflow rule needs, and builds fixes for it.
 * Equality and hashing use only the project and the field requirement's name, type name,
 * cardinality and primitive flag, so problems raised from different rules can compare equal.
 * quickFixes runs the rule's type checker on each matching custom field type through an inner
 * resolver. A listener records whether the checker raised a disqualifying problem, and each type
 * that passes yields a create fix or an attach fix.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.valueResolveUtil
import jetbrains.youtrack.workflow.checker.TypeProblemListener
import jetbrains.youtrack.workflow.checker.getTypeChecker
import jetbrains.youtrack.workflow.checker.problem.fix.AttachFieldFix
import jetbrains.youtrack.workflow.checker.problem.fix.CreateFieldFix
import jetbrains.youtrack.workflow.checker.problem.fix.QuickFix
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement

class NoSuchFieldProblem(val rule: Rule, val project: XdProject, val typeRequirement: TypeRequirement?, val fieldRequirement: FieldRequirement?) : ValidationProblem() {

    /**
     * Built once at construction; a null field requirement passes null as the name argument.
     */
    override val message: String = localizer.localizedMsg("NoSuchFieldProblem.Add_the_{0}_field", fieldRequirement?.name)

    /**
     * Null parts are concatenated as text, so a missing requirement gives field_null_null.
     */
    override val problemKey: String
        get() = "field_" + fieldRequirement?.name + "_" + fieldRequirement?.type?.name

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is NoSuchFieldProblem) {
            return false
        }
        val aField = fieldRequirement
        val aType = aField?.type
        val bField = other.fieldRequirement
        val bType = bField?.type
        // Missing multiple and primitive flags count as false on both sides.
        return project == other.project && aField?.name == bField?.name && aType?.name == bType?.name && (aType?.multiple ?: false) == (bType?.multiple ?: false) && (aType?.primitive ?: false) == (bType?.primitive ?: false)
    }

    override fun hashCode(): Int {
        val field = fieldRequirement
        val type = field?.type
        // Combines with XOR the same parts that equals compares, using 0 for null parts.
        return project.hashCode() xor (field?.name?.hashCode() ?: 0) xor (type?.name?.hashCode() ?: 0) xor (type?.multiple?.hashCode() ?: 0) xor (type?.primitive?.hashCode() ?: 0)
    }

    override val quickFixes: Iterable<QuickFix>
        get() {
            val fieldRequirement = this.fieldRequirement
            // Without a requirement, a field name or a type name there is nothing to create, so no
            // fixes are offered.
            if (fieldRequirement == null) return listOf()

            val possibleFixes = mutableListOf<QuickFix>()
            val fieldName = fieldRequirement.name
            if (fieldName == null) return listOf()

            val fieldTypeRequirement = fieldRequirement.type
            val fieldTypeName = fieldTypeRequirement.name
            if (fieldTypeName == null) return listOf()

            val typeProblemListener = MyTypeProblemListener()
            val typeChecker = getTypeChecker(rule, valueResolveUtil, typeProblemListener)
            // The checker gets a new requirement with just its type set, so each candidate is
            // judged on type alone.
            val requirementForChecker = FieldRequirement()
            requirementForChecker.type = fieldTypeRequirement

            // Every custom field type matching the required type name is checked; the ones without problems yield a fix
            (customFieldTypesManager.types
                    .filter { fieldTypeName.equals(it.valueType, ignoreCase = true) || fieldTypeName.equals(it.name, ignoreCase = true) })
                    .forEach {
                        val valueResolver = MyEntityValueResolver(it)
                        typeChecker.checkField(requirementForChecker, valueResolver)
                        // Still true means the checker raised no missing-field, type-name or
                        // cardinality problem; missing values do not rule a type out.
                        if (typeProblemListener.isApplicable) {
                            // With no prototype of that name a new field is created. A prototype
                            // of this exact type is attached, and a prototype of another type
                            // gives no fix.
                            val existingPrototype = XdCustomFieldPrototype.findPrototype(fieldName)
                            if (existingPrototype == null) {
                                possibleFixes.add(CreateFieldFix(project, fieldName, it, fieldTypeRequirement.values))
                            } else if (existingPrototype.type == it) {
                                possibleFixes.add(AttachFieldFix(project, existingPrototype, fieldTypeRequirement.values))
                            }
                        }
                        // Resets the shared flag so that the next candidate type is not judged by
                        // this one's problems.
                        typeProblemListener.isApplicable = true
                    }
            return possibleFixes
        }

    override val global: Boolean
        get() = false

    /**
     * Clears the flag for the problem kinds that rule a candidate type out; noSuchValue leaves it
     * set.
     */
    private inner class MyTypeProblemListener : TypeProblemListener {
        var isApplicable = true

        override fun noSuchField(typeRequirement: TypeRequirement, fieldRequirement: FieldRequirement) {
            isApplicable = false
        }

        override fun noSuchValue(typeRequirement: TypeRequirement, typeResolver: EntityValueResolver, value: String) {
        }

        override fun badTypeName(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
            isApplicable = false
        }

        override fun badCardinality(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
            isApplicable = false
        }
    }

    /**
     * Presents a custom field type to the checker as though it were a field value, using the
     * type's value type and multi-value flag.
     */
    inner class MyEntityValueResolver(private val type: XdCustomFieldType<*>) : EntityValueResolver(null, null, type.valueType, type.isMultiValue, null) {

        /**
         * Only SimpleCustomFieldType instances count as primitive.
         */
        override val isPrimitive: Boolean get() {
            return type is SimpleCustomFieldType
        }

        override fun resolveEnumReference(enumReference: String): Any? {
            return null
        }

        /**
         * Properties are looked up through the type's value type, since no entity is involved.
         */
        override fun resolveProperty(name: String): PropertyValueResolver? {
            return internalResolveProperty(type.valueType, name)
        }
    }
}
