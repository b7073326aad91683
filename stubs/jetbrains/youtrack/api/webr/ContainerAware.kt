// Stand-in for the host product's ContainerAware: a bean that says which container it lives in.
package jetbrains.youtrack.api.webr

import jetbrains.youtrack.spring.controller.BeanContainer

interface ContainerAware {
    val container: BeanContainer
}
