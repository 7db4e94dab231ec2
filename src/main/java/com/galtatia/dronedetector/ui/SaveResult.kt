/*
 * Outcome of a save: file name and share intent, or error text.
 */
package com.galtatia.dronedetector.ui

import android.content.Intent

data class SaveResult(
    val ok: Boolean,
    val wavName: String? = null,
    val shareIntent: Intent? = null,
    val error: String? = null
)
