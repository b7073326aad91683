/*
 * Looks up the detector bean by its registered name, newEntitiesDetector, and casts it to the
 * interface.
 */
@file:JvmName("NewEntitiesDetectorKt")

package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getNewEntitiesDetector() = (ServiceLocator.getBean("newEntitiesDetector") as NewEntitiesDetector)
