/*
 * Decides whether the app counts as safe to run. initSecurity logs a warning and returns false
 * when the app is flagged debuggable or a debugger is connected or awaited, and returns true
 * otherwise.
 */
package com.example.facevideoapp.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Debug
import android.util.Log

/**
 * 启动安全检查：可调试的构建或已连接的调试器视为不安全
 */
object SecurityManager {
    private const val TAG = "SecurityManager"

    fun initSecurity(context: Context): Boolean {
        // Infix and binds tighter than !=, so this tests the masked FLAG_DEBUGGABLE bit.
        val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val debuggerAttached = Debug.isDebuggerConnected() || Debug.waitingForDebugger()
        if (debuggable || debuggerAttached) {
            Log.w(TAG, "安全检查失败: debuggable=$debuggable, debugger=$debuggerAttached")
            return false
        }
        return true
    }
}
