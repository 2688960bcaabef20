/*
 * Application subclass that starts MainService when the process starts, unless the activity
 * manager already lists that service as running; it also holds a base path and the current
 * activity fields for other code.
 */
package com.quabeza.sheduler.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import com.quabeza.sheduler.MainService

class Global : Application() {

    val ip = "scheduler.example/cron/"

    var currentActivity: Context? = null
    var curAct: Activity? = null

    override fun onCreate() {
        super.onCreate()


        if (!isMyServiceRunning(MainService::class.java)) {
            val startServiceIntent = Intent(applicationContext, MainService::class.java)
            startService(startServiceIntent)
        }
    }

    /**
     * Matches the running services' class names against the given class; any match returns true.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
