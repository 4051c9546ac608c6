/*
 * Reports whether developer options are on, whether the app is debuggable, and whether the
 * location and Bluetooth permissions are granted. It can also request those permissions through
 * the current activity.
 */
package com.ixvitor.pos.local.device

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.PermissionAwareActivity

class AndroidProductionReaderDevice(private val context: ReactApplicationContext) : ProductionReaderDevice {
    override val developerOptions get()=Settings.Global.getInt(context.contentResolver,Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,0)!=0
    override val debuggable get()=(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)!=0
    private val required get()=buildList{add("android.permission.ACCESS_FINE_LOCATION");add("android.permission.ACCESS_COARSE_LOCATION");add("android.permission.BLUETOOTH_SCAN");add("android.permission.BLUETOOTH_CONNECT")}
    override fun hasPermissions()=required.all{context.checkSelfPermission(it)==PackageManager.PERMISSION_GRANTED}
    /**
     * Calls done with null if all four permissions are granted afterwards,
     * READER_PERMISSION_REQUIRED if any is still missing, or PERMISSION_HOST_UNAVAILABLE if there
     * is no permission-aware activity or the request throws; results for other request codes are
     * passed on.
     */
    override fun requestPermissions(done:(String?)->Unit){val activity=context.currentActivity as? PermissionAwareActivity;if(activity==null){done("PERMISSION_HOST_UNAVAILABLE");return};try{activity.requestPermissions(required.toTypedArray(),855){code,_,_->if(code!=855)false else{done(if(hasPermissions())null else"READER_PERMISSION_REQUIRED");true}}}catch(_:Exception){done("PERMISSION_HOST_UNAVAILABLE")}}
}
