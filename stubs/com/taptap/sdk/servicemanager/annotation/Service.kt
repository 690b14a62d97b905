// Stand-in for the base kit's service annotation (com.taptap.sdk.servicemanager).
package com.taptap.sdk.servicemanager.annotation

@Target(AnnotationTarget.CLASS)
annotation class Service
