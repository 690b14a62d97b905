// Stand-in for the host's startup framework (com.taptap.sdk.startup): the tasks a task runs after.
package com.taptap.sdk.startup.annotation

@Target(AnnotationTarget.CLASS)
annotation class Initialize(val dependsOn: Array<String> = [])
