/*
 * Records microphone audio to an AAC file in the cache directory and builds a coarse waveform
 * alongside it. start() sets up the MediaRecorder, and repeated samplePeak() calls each add one
 * level. stop() or cancel() then ends the session. Both clear the recorder first, so a second call
 * returns early; stop() hands back file, duration and levels, cancel() discards them.
 */
package com.zenronex.app.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import kotlin.math.ln

class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    private val collected = ArrayList<Int>()

    class Recording(val file: File, val durationMs: Long, val peaks: List<Int>)

    /**
     * A copy, so later samples or clear() do not change what a caller or Recording holds.
     */
    val peaks: List<Int> get() = collected.toList()

    fun start(): Boolean =
        runCatching {
            val out = File(context.cacheDir, "rec_${System.currentTimeMillis()}.m4a")
            @Suppress("DEPRECATION")
            val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                MediaRecorder(context) else MediaRecorder()
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(64000)
            rec.setAudioSamplingRate(44100)
            rec.setOutputFile(out.absolutePath)
            try {
                rec.prepare()
                rec.start()
            } catch (e: Exception) {
                // The microphone is busy or not allowed: the recorder is let go before the failure.
                rec.release()
                throw e
            }
            // Set only after a successful start, so a failed start leaves stop() and cancel() with
            // nothing to do.
            recorder = rec
            file = out
            collected.clear()
            startedAt = SystemClock.elapsedRealtime()
        }.isSuccess

    // getMaxAmplitude() returns the peak 16-bit amplitude since the last call
    fun samplePeak() {
        val amp = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
        // Log scale maps 1..32767 onto 0..1: amp 1000 gives 6.91/10.40 ≈ 0.66, stored as 66; zero
        // or a failed read stores 0.
        val norm = if (amp <= 0) 0.0 else ln(amp.toDouble()) / ln(32767.0)
        collected.add((norm * 100).toInt().coerceIn(0, 100))
        // At 121 entries the even indices are kept, leaving 61, so the list grows back to 121
        // before halving again.
        if (collected.size > MAX_PEAKS) {
            // keep the waveform bounded on very long notes
            val thinned = collected.filterIndexed { i, _ -> i % 2 == 0 }
            collected.clear()
            collected.addAll(thinned)
        }
    }

    fun stop(): Recording? {
        val rec = recorder ?: return null
        val duration = SystemClock.elapsedRealtime() - startedAt
        // Cleared before stopping, so even a throw below leaves the recorder idle.
        recorder = null
        val out = file
        file = null
        return try {
            rec.stop()
            rec.release()
            // Empty files and notes of 400 ms or less, such as a 300 ms tap, are deleted and
            // reported as null.
            if (out == null || out.length() <= 0 || duration <= 400) {
                out?.delete(); null
            } else Recording(out, duration, peaks)
        } catch (e: Exception) {
            runCatching { rec.release() }
            out?.delete(); null
        }
    }

    /**
     * Unlike stop(), ignores stop errors and clears the collected levels.
     */
    fun cancel() {
        val rec = recorder ?: return
        recorder = null
        runCatching { rec.stop() }
        runCatching { rec.release() }
        file?.delete(); file = null
        collected.clear()
    }

    private companion object { const val MAX_PEAKS = 120 }
}
