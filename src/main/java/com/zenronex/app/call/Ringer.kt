package com.zenronex.app.call

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/** Klingelton und Vibration, solange ein Anruf eingeht. */
object Ringer {

    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    /** Starts ringing; a repeated call while it rings does nothing. */
    @Synchronized
    fun start(context: Context) {
        if (ringtone != null || vibrator != null) return
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ringtone = RingtoneManager.getRingtone(context, uri)?.apply {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
        }
        vibrator = context.getSystemService(Vibrator::class.java)?.takeIf { it.hasVibrator() }?.also {
            // 1 s on, 1 s off, repeated from the start until stop().
            it.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 1000, 1000), 0))
        }
    }

    @Synchronized
    fun stop() {
        ringtone?.stop(); ringtone = null
        vibrator?.cancel(); vibrator = null
    }
}
