// Stand-in for the base kit's openlog service (com.taptap.sdk.common): the events go to the log.
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager

interface OpenLogService : ServiceManager.Service {
    fun obtainOpenlog(module: String, version: String): ITapOpenlog?
}

class TapOpenLogService : OpenLogService {
    /**
     * Each call builds a new logger that never gives null and only writes debug lines.
     */
    override fun obtainOpenlog(module: String, version: String): ITapOpenlog = object : ITapOpenlog {
        override fun logBusiness(action: String, properties: Map<String, String>) {
            TapLogger.logd("OpenLog", "$module/$version business $action $properties")
        }

        override fun logTechnology(action: String, properties: Map<String, String>) {
            TapLogger.logd("OpenLog", "$module/$version technology $action $properties")
        }
    }
}
