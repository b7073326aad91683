// Stand-in for the host product's bean lookup: the Spring context created by the start.
package jetbrains.youtrack.spring.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    lateinit var context: ApplicationContext

    @JvmStatic
    fun getBean(name: String): Any = context.getBean(name)

    @JvmStatic
    fun <T> getBean(type: Class<T>): T = context.getBean(type)
}
