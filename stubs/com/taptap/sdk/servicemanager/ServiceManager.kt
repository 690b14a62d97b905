// Stand-in for the base kit's service manager (com.taptap.sdk.servicemanager): the modules'
// service factories name their implementations, made on first request, one instance each.
package com.taptap.sdk.servicemanager

object ServiceManager {

    interface Service

    private val implementations = mutableMapOf<Class<out Service>, Set<Class<out Service>>>()
    private val instances = mutableMapOf<Class<out Service>, Service>()

    @Synchronized
    fun register(services: Map<Class<out Service>, Set<Class<out Service>>>) {
        services.forEach { (type, classes) -> implementations[type] = implementations[type].orEmpty() + classes }
    }

    fun <T : Service> getService(type: Class<T>): T? = getServices(type).firstOrNull()

    @Synchronized
    fun <T : Service> getServices(type: Class<T>): List<T> =
        implementations[type].orEmpty().map { type.cast(instances.getOrPut(it) { it.getDeclaredConstructor().newInstance() }) }
}
