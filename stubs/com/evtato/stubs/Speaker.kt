/*
 * Stand-in for the phone's speaker, a device that is not rebuilt here. Robolectric's AudioTrack
 * shadow takes no float samples, so a static float track never leaves STATE_NO_STATIC_DATA and
 * play() throws. This shadow, registered for every run in robolectric.properties, takes the float
 * samples (the loop points need nothing: Robolectric's unshadowed natives report success), so
 * ReferenceTone's own code plays its track and loops it until stop; it keeps what is sounding for
 * whoever listens.
 */
package com.evtato.stubs

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    private var samples = FloatArray(0)

    @Implementation
    protected fun native_write_float(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, format: Int, isBlocking: Boolean): Int {
        samples = audioData.copyOfRange(offsetInFloats, offsetInFloats + sizeInFloats)
        return sizeInFloats
    }

    @Implementation
    protected fun native_start() { sounding = samples }

    @Implementation
    protected fun native_release() { sounding = null }

    companion object {
        /** The samples of the track that is playing, looped; null when none plays. */
        @Volatile
        var sounding: FloatArray? = null
            private set
    }
}
