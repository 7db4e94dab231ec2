/*
 * Scores audio windows for drone-like sounds using a TensorFlow Lite YAMNet model loaded from app
 * assets. tryLoad maps the model file, builds an interpreter and reads a label list, returning
 * null if anything throws. The constructor's init derives the input length from the model's first
 * input tensor. classify packs samples into that exact length, runs the model into buffers sized
 * from each output tensor's shape, then takes the highest score among classes whose label contains
 * a drone-related keyword. The label list's order must match the model's class indices.
 */
package com.galtatia.dronedetector.ml

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.HashMap
import kotlin.math.exp
import org.tensorflow.lite.Interpreter

/** YAMNet-based audio classifier that scores drone-related AudioSet labels. */
class YamnetClassifier private constructor(
    private val interpreter: Interpreter,
    private val labels: List<String>,
    val mode: String = "raw",
    val lastError: String? = null
) {
    /**
     * Assigned in init as the product of the first input tensor's dimensions.
     */
    val requiredBufferSize: Int
    /**
     * Fixed value: classify neither checks nor resamples, so callers must supply audio already at
     * this rate.
     */
    val requiredSampleRate: Int = 16_000

    companion object {
        private const val TAG = "YamnetClassifier"
        private const val MODEL_FILE = "yamnet.tflite"
        private const val LABELS_FILE = "yamnet_labels.txt"
        /**
         * Matched as lowercase substrings of each lowercased label, so one keyword can select
         * several classes.
         */
        private val DRONE_KEYWORDS = listOf(
            "drone","propeller","helicopter","aircraft","fixed-wing","airplane","jet engine",
            "rotorcraft","engine","motor","motorboat","buzz","hum","whir","vibration",
            // Sounds close to motor noise — kept loose so we can catch broader motor signatures.
            "mosquito","insect","fan","hair dryer","vacuum cleaner","blender","food processor",
            "power tool","drill","electric shaver","sewing machine","chainsaw","lawn mower",
            "machine","whistling"
        )

        /**
         * Any failure, from a missing asset to interpreter creation, is logged and yields null, so
         * callers must handle a missing classifier.
         */
        fun tryLoad(context: Context): YamnetClassifier? = try {
            val modelBuffer = loadModelFile(context)
            val opts = Interpreter.Options().apply { setNumThreads(2) }
            val interp = Interpreter(modelBuffer, opts)
            val labels = loadLabels(context)
            val inShape  = interp.getInputTensor(0).shape().toList()
            val outShape = interp.getOutputTensor(0).shape().toList()
            Log.i(TAG, "Loaded YAMNet (raw): in=$inShape out=$outShape labels=${labels.size}")
            // Loading still succeeds without labels, but classify then returns 0 for every call.
            if (labels.isEmpty()) {
                Log.w(TAG, "No labels available — raw mode will not detect anything. " +
                           "Place yamnet_labels.txt in assets/")
            }
            YamnetClassifier(interp, labels, "raw")
        } catch (t: Throwable) {
            Log.e(TAG, "YAMNet load failed: ${t.message}", t)
            null
        }

        private fun loadModelFile(context: Context): MappedByteBuffer {
            val fd = context.assets.openFd(MODEL_FILE)
            // Closing the stream after mapping is fine because a mapped buffer stays valid after
            // its channel is closed.
            return FileInputStream(fd.fileDescriptor).use { input ->
                input.channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
            }
        }

        /**
         * Blank lines are dropped, so label index i is the i-th non-blank line and must line up
         * with output class i.
         */
        private fun loadLabels(context: Context): List<String> = try {
            context.assets.open(LABELS_FILE).use { stream ->
                BufferedReader(InputStreamReader(stream)).useLines { lines ->
                    lines.map { it.trim() }.filter { it.isNotEmpty() }.toList()
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "labels file not found: ${t.message}"); emptyList()
        }
    }

    init {
        val shape = interpreter.getInputTensor(0).shape()
        // For example, a shape of [1, 16000] gives 16000 floats.
        requiredBufferSize = shape.fold(1) { acc, v -> acc * v }
    }

    /**
     * Run inference on a mono float PCM buffer (16 kHz).
     * Returns the max drone-related probability for this window.
     */
    fun classify(samples: FloatArray): Float {
        val target = requiredBufferSize
        if (target <= 0) return 0f

        if (labels.isEmpty()) return 0f

        // Prepare input — raw mode: flat audio buffer sized to target, zero-padded
        val inBuf = ByteBuffer.allocateDirect(target * 4).order(ByteOrder.nativeOrder())
        // Longer input is truncated and shorter input is zero-padded to exactly target floats, 4
        // bytes each.
        val n = minOf(samples.size, target)
        for (i in 0 until n) inBuf.putFloat(samples[i])
        for (i in n until target) inBuf.putFloat(0f)
        // Resets the position to 0 so the interpreter reads from the first sample.
        inBuf.rewind()

        val outShape = interpreter.getOutputTensor(0).shape()
        // The first dimension is treated as frames and the last as classes.
        val frames = outShape[0].coerceAtLeast(1)
        val numClasses = outShape.last()
        val scoresOut = Array(frames) { FloatArray(numClasses) }

        // Provide buffers for every additional output tensor as well.
        val outputs = HashMap<Int, Any>()
        outputs[0] = scoresOut
        for (i in 1 until interpreter.outputTensorCount) {
            val s = interpreter.getOutputTensor(i).shape()
            val total = s.fold(1) { a, v -> a * v }
            // A shape like [2, 3, 4] becomes 2 rows of 12 floats; a zero leading dimension is
            // raised to 1 row.
            outputs[i] = Array(s[0].coerceAtLeast(1)) { FloatArray(total / s[0].coerceAtLeast(1)) }
        }

        // Every output tensor needs a buffer, but only output 0 is scored.
        interpreter.runForMultipleInputsOutputs(arrayOf(inBuf), outputs)

        return maxDroneProbability(scoresOut)
    }

    /** Take the max probability across drone-related classes in a frames × classes scores array. */
    private fun maxDroneProbability(scores: Array<FloatArray>): Float {
        var maxRelevant = 0f
        for (frame in scores) {
            // Values outside 0..1 are treated as logits; for example [2.0, 0.0] softmaxes to about
            // [0.881, 0.119].
            val softmaxed = if (frame.any { it < 0f || it > 1f }) softmax(frame) else frame
            labels.withIndex().forEach { (i, label) ->
                if (i >= softmaxed.size) return@forEach
                val lower = label.lowercase()
                if (DRONE_KEYWORDS.any { lower.contains(it) }) {
                    if (softmaxed[i] > maxRelevant) maxRelevant = softmaxed[i]
                }
            }
        }
        // Returns the maximum over all frames and matching classes, or 0 if none match.
        return maxRelevant
    }

    private fun softmax(arr: FloatArray): FloatArray {
        // Subtracting the maximum keeps exp from overflowing without changing the result.
        val max = arr.max()
        var sum = 0.0
        val exps = DoubleArray(arr.size)
        for (i in arr.indices) { exps[i] = exp((arr[i] - max).toDouble()); sum += exps[i] }
        return FloatArray(arr.size) { (exps[it] / sum).toFloat() }
    }

    /**
     * Exceptions thrown while closing are swallowed.
     */
    fun close() { runCatching { interpreter.close() } }
}
