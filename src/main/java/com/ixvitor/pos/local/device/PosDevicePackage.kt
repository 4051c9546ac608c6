/*
 * Registers the device's native modules with React Native. These are one runtime module chosen by
 * PosRuntimeMode, any extra modules it supplies, and NativeAuthModule. Each runtime class needs a
 * public constructor taking a ReactApplicationContext, or createNativeModules throws. No view
 * managers are provided.
 */
package com.ixvitor.pos.local.device

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PosDevicePackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> {
        // The runtime module is instantiated by class name
        val runtime: NativeModule = if (PosRuntimeMode.isProduction(context)) {
            Class.forName("com.ixvitor.pos.local.device.ProductionPosModule")
                .getConstructor(ReactApplicationContext::class.java)
                .newInstance(context) as NativeModule
        } else {
            Class.forName("com.ixvitor.pos.local.device.PosDeviceModule")
                .getConstructor(ReactApplicationContext::class.java)
                .newInstance(context) as NativeModule
        }
        // Extra modules come first in the list, followed by the runtime module and then the auth
        // module.
        return PosRuntimeMode.extraModules(context) + listOf(runtime, NativeAuthModule(context))
    }
    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
