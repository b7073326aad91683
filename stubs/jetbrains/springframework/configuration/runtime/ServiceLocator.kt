// Stand-in for the host product's older name of the bean lookup.
package jetbrains.springframework.configuration.runtime

typealias ServiceLocator = jetbrains.youtrack.spring.runtime.ServiceLocator
