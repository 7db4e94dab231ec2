/*
 * Holds what is known about one saved clip and turns it into the JSON object written beside its
 * WAV; every key is always present, whatever is null.
 */
package com.galtatia.dronedetector.dataset

import org.json.JSONObject

/** What is known about one saved clip; written as JSON beside its WAV. */
data class SampleMetadata(
    val label: String,
    val comment: String,
    val sampleRate: Int,
    val durationSec: Double,
    val freqMinHz: Double?,
    val freqMaxHz: Double?,
    val micName: String?,
    val micType: String?,
    val recordedAtUtc: String,
    val deviceModel: String,
) {
    /**
     * A null Kotlin field is written as JSONObject.NULL, because org.json's put with a plain null
     * drops the key, so a missing microphone name still shows as "micName": null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("label", label)
        .put("comment", comment)
        .put("sampleRate", sampleRate)
        .put("durationSec", durationSec)
        .put("freqMinHz", freqMinHz ?: JSONObject.NULL)
        .put("freqMaxHz", freqMaxHz ?: JSONObject.NULL)
        .put("micName", micName ?: JSONObject.NULL)
        .put("micType", micType ?: JSONObject.NULL)
        .put("recordedAtUtc", recordedAtUtc)
        .put("deviceModel", deviceModel)
}
