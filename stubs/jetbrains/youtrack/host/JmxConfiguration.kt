// Stand-in for the host product's JMX export: beans marked @ManagedResource are registered in the platform MBean server
// as jetbrains.youtrack:type=<ManagedResourceType>,name=<bean name>; JMX operations that write files write to the log dir.
package jetbrains.youtrack.host

import jetbrains.youtrack.core.jmx.ManagedResourceType
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter
import org.springframework.jmx.support.RegistrationPolicy
import java.io.File
import java.util.Hashtable
import javax.management.ObjectName

@Configuration
open class JmxConfiguration {
    @Bean
    open fun mbeanExporter() = AnnotationMBeanExporter().apply {
        if (System.getProperty("jetbrains.youtrack.logDir") == null) {
            System.setProperty("jetbrains.youtrack.logDir", File(System.getProperty("java.io.tmpdir"), "youtrack-logs").apply { mkdirs() }.path)
        }
        setRegistrationPolicy(RegistrationPolicy.REPLACE_EXISTING)
        setNamingStrategy { bean, name ->
            val type = bean.javaClass.getAnnotation(ManagedResourceType::class.java)?.value ?: bean.javaClass.simpleName
            ObjectName("jetbrains.youtrack", Hashtable(mapOf("type" to type, "name" to name)))
        }
    }
}
