// Stand-in for the host product's web-local scope: the container of the node-local beans.
package jetbrains.youtrack.spring.controller

import jetbrains.youtrack.spring.runtime.ServiceLocator

/** The beans of one scope; here the host's one context */
class BeanContainer {
    fun getBean(name: String): Any = ServiceLocator.getBean(name)
}

object WebLocalScope {
    val container = BeanContainer()
}
