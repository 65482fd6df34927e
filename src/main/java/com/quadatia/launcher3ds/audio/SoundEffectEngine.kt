package com.quadatia.launcher3ds.audio

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * The launcher's short UI sounds, played as tones through Android's ToneGenerator.
 */
object SoundEffectEngine {

    private val toneGenerator: ToneGenerator by lazy { ToneGenerator(AudioManager.STREAM_SYSTEM, 80) }

    // A short confirmation beep when an applet entry or list item is chosen.
    fun playSelectApplet() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 120)
    }
}
