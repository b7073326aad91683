// Stand-in for the host product's annotations: markers read by the stand-in's scripting API where it says so.
package jetbrains.youtrack.core.annotations

/** A bean local to a cluster node; one node here */
@Target(AnnotationTarget.CLASS)
annotation class LocalScoped

annotation class ApiClass

annotation class ApiJsIgnore

annotation class ApiKtIgnore

annotation class ApiVisualIgnore

annotation class ApiJsAcceptsJson

annotation class ApiJsDocIgnore

annotation class ApiSince(val value: String)

annotation class ApiDoc(val value: String)

annotation class ApiDocReturns(val value: String)

annotation class ApiJsType(val value: String)

enum class ApiScope { WORKFLOW, PLUGIN }

/** A function or property that the scripting API exposes on its receiver's type */
annotation class ApiMethod(val scopes: Array<ApiScope>)

/** A member of a scripting context that scripts can read */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION)
annotation class PluginSandbox
