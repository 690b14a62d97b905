// Stand-in for the base kit's event log (com.taptap.sdk.kit).
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {

    fun logBusiness(action: String, properties: Map<String, String>)

    fun logTechnology(action: String, properties: Map<String, String>)
}
