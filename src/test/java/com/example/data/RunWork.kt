package com.example.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs one [worker] through a WorkManager of this test's app and returns its final state.
 * (work-testing 2.9.1's helpers do not run on work-runtime 2.10.0.)
 */
fun runWork(context: Context, worker: Class<out ListenableWorker>): WorkInfo.State {
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
    val request = OneTimeWorkRequest.from(worker)
    WorkManager.getInstance(context).enqueue(request)
    val deadline = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < deadline) {
        val state = WorkManager.getInstance(context).getWorkInfoById(request.id).get()?.state
        if (state?.isFinished == true) return state
        // WorkManager hands some steps to the main thread, which the test holds.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    error("$worker did not finish")
}

/** Gives the phone's active network internet access, which the AI analysis checks for. */
fun goOnline(context: Context) {
    val network = context.getSystemService(ConnectivityManager::class.java)!!
    val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    shadowOf(network).setNetworkCapabilities(network.activeNetwork, online)
}
