// Stand-in for the host product's bean declarations that name the init and destroy methods of module beans.
package jetbrains.youtrack.host

import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory
import org.springframework.stereotype.Component

@Component
class HostBeanMethods : BeanFactoryPostProcessor {
    override fun postProcessBeanFactory(beanFactory: ConfigurableListableBeanFactory) {
        // the custom fields holder of the scripting type system fills its cache and listens to the store from its creation
        if (beanFactory.containsBeanDefinition("yCustomFieldsHolder")) {
            beanFactory.getBeanDefinition("yCustomFieldsHolder").apply { initMethodName = "init"; destroyMethodName = "destroy" }
        }
    }
}
