/*
 * Builds the alerter, detection engine and dataset recorder once when the process starts, in that
 * order since the engine needs the alerter, and releases the engine on terminate.
 */
package com.galtatia.dronedetector

import android.app.Application
import com.galtatia.dronedetector.audio.DetectionEngine
import com.galtatia.dronedetector.dataset.DatasetRecorder
import com.galtatia.dronedetector.signal.Alerter

class App : Application() {
    lateinit var alerter: Alerter
        private set
    lateinit var engine: DetectionEngine
        private set
    lateinit var dataset: DatasetRecorder
        private set

    override fun onCreate() {
        super.onCreate()
        alerter = Alerter(this)
        engine = DetectionEngine(this, alerter)
        dataset = DatasetRecorder(this)
        // Set last, so instance is only readable once all three fields exist.
        instance = this
    }

    override fun onTerminate() {
        engine.release()
        super.onTerminate()
    }

    companion object {
        @JvmStatic
        lateinit var instance: App
            private set
    }
}
