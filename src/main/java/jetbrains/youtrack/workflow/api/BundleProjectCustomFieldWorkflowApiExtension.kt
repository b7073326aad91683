package jetbrains.youtrack.workflow.api

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

/**
 * Returns a value with the specified name in the set of values for a custom field.
 * @param name The name of the field value to search for.
 * @return The value with the specified name in the set of values for the custom field.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiDoc(value = "Returns a value with the specified name in the set of values for a custom field.")
@ApiDocReturns("The value with the specified name in the set of values for the custom field.")
fun XdBundleProjectCustomField.findValueByName(@ApiDoc("The name of the field value to search for.") name: String?): XdField? {
  // A null name returns null before the query runs, so a null never matches a value and never
  // throws.
  if (name == null) {
    return null;
  }
  // The result is null when no child has this name. If several children share the name, only one
  // of them is returned.
  return bundle.children.filter { eq(it.name, name) }.firstOrNull();
}

/**
 * Returns a value that is assigned a specified position in the set of values for a custom field.
 * @param ordinal The position of the field value to search by.
 * @return The value that is assigned the specified position in the set of values for the custom field.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiDoc(value = "Returns a value that is assigned a specified position in the set of values for a custom field.")
@ApiDocReturns("The value that is assigned the specified position in the set of values for the custom field.")
fun XdBundleProjectCustomField.findValueByOrdinal(@ApiDoc("The position of the field value to search by.") ordinal: Int?): XdField? {
  // This lookup has no null guard, unlike findValueByName, so ordinal is passed straight into the
  // comparison. The result is null when no child has that position.
  return bundle.children.filter { eq(it.ordinal, ordinal) }.firstOrNull();
}

/**
 * Adds a value to the set of values for the custom field. If a value with the specified name already exists in the set, an exception is thrown.
 * @param name The name of the value that you want to add to the set.
 * @return The value that was added to the set.
 */
@ApiSince("2018.2.45017")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiDoc(value = "Adds a value to the set of values for the custom field. If a value with the specified name already exists in the set, an exception is thrown.")
@ApiDocReturns("The value that was added to the set.")
fun XdBundleProjectCustomField.createValue(@ApiDoc("The name of the value that you want to add to the set.") name: String?): XdField? {
  // A null name returns null and creates nothing, so the bundle is left unchanged.
  if (name == null) {
    return null;
  }
  // The duplicate-name exception described above comes from createElement, since this function
  // does no check of its own.
  return bundle.createElement(name);
}
