/*
 * Stand-in for the phone's microphone, a device that is not rebuilt here: a shadow of AudioRecord,
 * registered for every run in robolectric.properties. It hands AudioRecord 16-bit mono samples
 * (from a PCM WAV file, or handed in) at the pace a real microphone gives them, a read of n
 * samples taking about n / 44100 seconds, then silence once they run out; while it is not
 * available, recording does not start. It does no detection and knows nothing of notes: the app's
 * own AudioCapture, Tuner and native PitchEngine compute every reading.
 */
package com.evtato.stubs

import android.media.AudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AudioRecord::class)
class Microphone {
    @Implementation
    protected fun native_start(syncEvent: Int, sessionId: Int): Int = if (available) AudioRecord.SUCCESS else AudioRecord.ERROR

    @Implementation
    protected fun native_read_in_short_array(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInShorts * 1000L / SAMPLE_RATE)
        synchronized(Companion) {
            for (i in 0 until sizeInShorts) {
                audioData[offsetInShorts + i] = if (position < samples.size) samples[position++] else 0
            }
        }
        return sizeInShorts
    }

    companion object {
        const val SAMPLE_RATE = 44100

        private var samples = ShortArray(0)
        private var position = 0

        /** Whether recording can start, as it can't while another app holds the microphone. */
        @Volatile
        var available = true

        /** A quarter of a second of 16-bit samples. */
        @JvmStatic
        @Implementation
        fun native_get_min_buff_size(sampleRateInHz: Int, channelCount: Int, audioFormat: Int): Int = sampleRateInHz / 2

        /** What the microphone hears from now on; silence after its end. */
        @Synchronized
        fun play(pcm: ShortArray) {
            samples = pcm
            position = 0
        }

        /** The samples of a 16-bit PCM mono WAV file recorded at 44100 Hz. */
        fun readWav(file: File): ShortArray {
            val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            require(bytes.getInt(0) == 0x46464952 && bytes.getInt(8) == 0x45564157) { "$file is not a WAV file" }
            var at = 12
            while (at + 8 <= bytes.limit()) {
                val id = bytes.getInt(at)
                val size = bytes.getInt(at + 4)
                when (id) {
                    0x20746d66 -> require( // "fmt "
                        bytes.getShort(at + 8).toInt() == 1 && bytes.getShort(at + 10).toInt() == 1 &&
                            bytes.getInt(at + 12) == SAMPLE_RATE && bytes.getShort(at + 22).toInt() == 16,
                    ) { "$file must be 16-bit PCM mono at $SAMPLE_RATE Hz" }
                    0x61746164 -> { // "data"
                        val count = minOf(size, bytes.limit() - at - 8) / 2
                        return ShortArray(count) { bytes.getShort(at + 8 + 2 * it) }
                    }
                }
                at += 8 + size + (size and 1)
            }
            throw IllegalArgumentException("$file has no data chunk")
        }
    }
}
