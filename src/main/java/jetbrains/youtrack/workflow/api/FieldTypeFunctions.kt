package jetbrains.youtrack.workflow.api

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiKtIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.user.XdUser

/**
 * Text field type. Used when defining rule requirements.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiKtIgnore
@ApiDoc(value = "Text field type. Used when defining rule requirements.")
val XdField.Companion.textType: String
  get() {
    // Each getter returns a fixed literal, so every read yields an equal string. Editing a literal
    // changes the type named by every requirement built from it.
    return "text"
  }

/**
 * String field type. Used when defining rule requirements.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiKtIgnore
@ApiDoc(value = "String field type. Used when defining rule requirements.")
val XdField.Companion.stringType: String
  get() {
    return "string"
  }

/**
 * Date field type. Used when defining rule requirements.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiKtIgnore
@ApiDoc(value = "Date field type. Used when defining rule requirements.")
val XdField.Companion.dateType: String
  get() {
    // The date type is "instant", not "date". It must stay distinct from dateTimeType's
    // "dateTime".
    return "instant"
  }

/**
 * Date and time field type. Used when defining rule requirements.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiKtIgnore
@ApiDoc(value = "Date and time field type. Used when defining rule requirements.")
val XdField.Companion.dateTimeType: String
  get() {
    return "dateTime"
  }

/**
 * Period field type. Used when defining rule requirements.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiKtIgnore
@ApiDoc(value = "Period field type. Used when defining rule requirements.")
val XdField.Companion.periodType: String
  get() {
    return "period"
  }

/**
 * Integer field type. Used when defining rule requirements.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiKtIgnore
@ApiDoc(value = "Integer field type. Used when defining rule requirements.")
val XdField.Companion.integerType: String
  get() {
    // The identifier is "int", not "integer".
    return "int"
  }

/**
 * Float field type. Used when defining rule requirements.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiKtIgnore
@ApiDoc(value = "Float field type. Used when defining rule requirements.")
val XdField.Companion.floatType: String
  get() {
    return "float"
  }

/**
 * Field type. Used when defining rule requirements.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiKtIgnore
@ApiDoc(value = "Field type. Used when defining rule requirements.")
val XdProjectVersion.Companion.fieldType: String
  get() {
    // This is derived from the entity type rather than being a literal. For example, an entity
    // type "Foo" gives "Foo.fieldType".
    return XdProjectVersion.entityType + ".fieldType"
  }

/**
 * Field type. Used when defining rule requirements.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiVisualIgnore
@ApiKtIgnore
@ApiDoc(value = "Field type. Used when defining rule requirements.")
val XdUser.Companion.fieldType: String
  get() {
    // This follows the same pattern as the version field type. The two stay distinct only while
    // their entity types differ.
    return XdUser.entityType + ".fieldType"
  }
