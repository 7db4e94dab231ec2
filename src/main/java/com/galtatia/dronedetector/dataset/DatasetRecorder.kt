package com.galtatia.dronedetector.dataset

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Labelled clips in the app's own files area (no storage permission needed): a 16-bit mono PCM
 * WAV and a JSON file of its metadata beside it, shared through the FileProvider on xml/file_paths.
 */
class DatasetRecorder(private val context: Context) {
    private val root = File(context.filesDir, DIR)

    fun rootPath(): String = root.absolutePath

    /** True when the folder's free space is below the reserve, so no clip is taken. */
    val isFull: Boolean
        get() = (if (root.exists()) root else context.filesDir).usableSpace < RESERVE_BYTES

    fun save(pcm: ShortArray, meta: SampleMetadata): Pair<File, File> {
        root.mkdirs()
        val base = meta.label.replace(Regex("[^\\p{L}\\p{N}_-]+"), "_").ifBlank { "clip" } +
            "_" + System.currentTimeMillis()
        val wav = File(root, "$base.wav")
        val json = File(root, "$base.json")
        wav.writeBytes(wavBytes(pcm, meta.sampleRate))
        json.writeText(meta.toJson().toString(2))
        return wav to json
    }

    fun buildShareIntent(wav: File, json: File): Intent {
        val uris = arrayListOf<Uri>(uriFor(wav), uriFor(json))
        return Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "*/*"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun uriFor(f: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)

    private fun wavBytes(pcm: ShortArray, sampleRate: Int): ByteArray {
        val dataLen = pcm.size * 2
        val b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + dataLen).put("WAVE".toByteArray())
        // fmt chunk: PCM, mono, 16 bits.
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(dataLen)
        for (s in pcm) b.putShort(s)
        return b.array()
    }

    companion object {
        private const val DIR = "dataset"
        private const val RESERVE_BYTES = 20L * 1024 * 1024
    }
}
