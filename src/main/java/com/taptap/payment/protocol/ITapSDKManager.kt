/*
 * A service that gives the SDK's context, device id and package name.
 */
package com.taptap.payment.protocol

import android.content.Context
import com.taptap.sdk.servicemanager.ServiceManager

interface ITapSDKManager : ServiceManager.Service {

    fun getContext(): Context?

    fun geDeviceID(): String

    fun getPackageName(): String
}
