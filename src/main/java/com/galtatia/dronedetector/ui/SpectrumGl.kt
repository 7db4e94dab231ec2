/*
 * A GLSurfaceView and its renderer draw the newest spectrogram frames as stacked line strips in an
 * oblique view. updateData stores a snapshot in a volatile field from any thread, and the GL
 * thread reads it once at the start of each onDrawFrame. Because the view renders only when dirty,
 * a new snapshot appears on screen only after something calls requestRender on the view.
 * onSurfaceCreated must run first, since it builds the shader program that every draw uses.
 */
package com.galtatia.dronedetector.ui

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import com.galtatia.dronedetector.audio.DetectionEngine
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** OpenGL ES 2.0 surface that renders only when asked (a new snapshot). */
class SpectrumGlSurfaceView(ctx: Context, renderer: SpectrumGlRenderer) : GLSurfaceView(ctx) {
    init {
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        // setEGLContextClientVersion must come before setRenderer, and the render mode after it,
        // because the GL thread exists only once setRenderer has run.
        renderMode = RENDERMODE_WHEN_DIRTY
    }
}

/**
 * Draws the latest frames of the snapshot as lines in depth: frequency 0–3000 Hz across, amplitude
 * up, time into depth (newest in front), with the same oblique projection as Spectrogram3DCanvas.
 */
class SpectrumGlRenderer : GLSurfaceView.Renderer {
    /**
     * Volatile because it is written from the caller's thread and read on the GL thread.
     */
    @Volatile private var snapshot = SpectrogramSnapshot()
    private var program = 0

    fun updateData(snapshot: SpectrogramSnapshot) { this.snapshot = snapshot }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0.02f, 0.03f, 0.06f, 1f)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        GLES20.glLinkProgram(program)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // Copied to a local so that a swap in the middle of a draw cannot mix two snapshots.
        val snap = snapshot
        // At most the 80 newest frames are drawn; an empty snapshot leaves only the cleared
        // background.
        val shown = minOf(snap.frames.size, MAX_FRAMES)
        if (shown == 0 || snap.binsPerFrame == 0) return
        GLES20.glUseProgram(program)
        val pos = GLES20.glGetAttribLocation(program, "aPos")
        val color = GLES20.glGetUniformLocation(program, "uColor")
        val binHz = snap.sampleRate.toFloat() / DetectionEngine.FFT_SIZE
        // Only bins up to 3000 Hz are drawn, e.g. bins 10 Hz apart give 3000 / 10 + 1 = 301,
        // capped by binsPerFrame.
        val bins = minOf(snap.binsPerFrame, (MAX_HZ / binHz).toInt() + 1)
        // Two floats of 4 bytes per vertex. A direct, native-order buffer is what
        // glVertexAttribPointer reads; one is allocated per draw and reused for every frame with
        // clear and flip.
        val buf = ByteBuffer.allocateDirect(bins * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        for (i in 0 until shown) {
            val frame = snap.frames[snap.frames.size - shown + i]
            // Oldest at depth 1 (back), newest at depth 0 (front).
            val depth = (shown - 1 - i).toFloat() / maxOf(1, shown - 1)
            // The front line spans x from -0.95 to 0.95 with its base at -0.95; the back line
            // spans -0.5 to 0.5 with its base at 0.15.
            val width = 1.9f - depth * 0.9f
            val left = -0.95f + depth * 0.45f
            val base = -0.95f + depth * 1.1f
            buf.clear()
            for (b in 0 until bins) {
                buf.put(left + width * (b * binHz / MAX_HZ))
                // Amplitude is clamped to 0..1 and rises at most 0.8 in clip space above the
                // line's base.
                buf.put(base + 0.8f * frame[b].coerceIn(0f, 1f))
            }
            buf.flip()
            // Colour changes with depth, so back lines are more blue and front lines more green.
            GLES20.glUniform4f(color, 0.36f + (1f - depth) * 0.4f, 0.75f * (1f - depth * 0.3f), 0.6f + depth * 0.3f, 1f)
            GLES20.glEnableVertexAttribArray(pos)
            GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, buf)
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, bins)
        }
    }

    /**
     * Returns the shader handle after compiling; onSurfaceCreated attaches it to the program and
     * links.
     */
    private fun shader(type: Int, src: String): Int = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, src)
        GLES20.glCompileShader(it)
    }

    companion object {
        private const val MAX_FRAMES = 80
        private const val MAX_HZ = 3000f
        private const val VERTEX = "attribute vec2 aPos; void main() { gl_Position = vec4(aPos, 0.0, 1.0); }"
        private const val FRAGMENT = "precision mediump float; uniform vec4 uColor; void main() { gl_FragColor = uColor; }"
    }
}
