/*
 * Reads typed properties from a Rhino Scriptable for workflow rules. The single-type getProperty
 * returns null when the property is absent or null and throws RulePropertyException on a type
 * mismatch. The required variants turn that null into an exception that records whether the
 * property was null or undefined. The array overload tries each Java type in order and returns the
 * first value that matches.
 */
package jetbrains.youtrack.workflow.visitors

import org.mozilla.javascript.Scriptable

fun <T> Scriptable.getProperty(property: String, jsType: String, javaType: Class<T>): T? {
    // Only the part after the last dot is looked up, so "a.b.c" reads "c", while the full name
    // stays in error messages.
    val realProperty = realProperty(property)
    val rawProperty = this[realProperty, this]
    return if (
        this.has(realProperty, this) && rawProperty != null
    ) {
        // The primitive boolean class is not assignable from a boxed Boolean, so isAssignableFrom
        // would always fail here; a safe cast is used instead.
        if (javaType == java.lang.Boolean.TYPE) {
            (rawProperty as? Boolean) as T?
                ?: throw RulePropertyException(
                    property,
                    jsType,
                    arrayOf<Class<*>>(javaType),
                    rawProperty::class.java,
                    null
                )
        } else if (javaType.isAssignableFrom(rawProperty::class.java)) {
            javaType.cast(rawProperty)
        } else {
            throw RulePropertyException(property, jsType, arrayOf<Class<*>>(javaType), rawProperty::class.java, null)
        }
    } else {
        null
    }
}

fun <T> Scriptable.getRequiredProperty(property: String, jsType: String, javaType: Class<T>): T {
    return this.getProperty(property, jsType, javaType) ?: throw RulePropertyException(
        property,
        jsType,
        arrayOf<Class<*>>(javaType),
        null,
        this.emptyValueFor(property)
    )
}

fun Scriptable.getRequiredProperty(property: String, jsType: String, javaTypes: Array<Class<*>>): Any {
    return this.getProperty(property, jsType, javaTypes) ?: throw RulePropertyException(
        property,
        jsType,
        javaTypes,
        null,
        this.emptyValueFor(property)
    )
}

fun Scriptable.getProperty(property: String, jsType: String, javaTypes: Array<Class<*>>): Any? {
    // A composite JS type like "[A|B]" is split into one JS type per Java type
    val jsTypes = jsType.split(Regex("[\\[\\]\\|]")).dropLastWhile { it.isEmpty() }.toTypedArray()
    // Each JS type name must pair with the Java type at the same index, for use in per-type
    // messages.
    if (jsTypes.size != javaTypes.size) {
        throw IllegalArgumentException("JS types count is not equal to Java types count")
    } else {
        var actualClass: Class<*>? = null

        for (index in 0 until javaTypes.size) {
            try {
                val p = this.getProperty(property, jsTypes[index], javaTypes[index])
                if (p != null) {
                    return p
                }
            } catch (e: RulePropertyException) {
                // The last mismatched class is remembered, so a failed search reports a type error
                // instead of returning null.
                actualClass = e.actualClass
            }
        }

        // A null actualClass means no attempt found a value, because the property was absent or
        // null.
        if (actualClass != null) {
            throw RulePropertyException(property, jsType, javaTypes, actualClass, null)
        } else {
            return null
        }
    }
}

private fun realProperty(property: String): String = property.substringAfterLast(".")

/**
 * A key that is present with a null value gives NULL, and a key that is absent gives UNDEFINED.
 */
private fun Scriptable.emptyValueFor(property: String): EmptyValue =
    if (this.has(realProperty(property), this)) EmptyValue.NULL else EmptyValue.UNDEFINED
