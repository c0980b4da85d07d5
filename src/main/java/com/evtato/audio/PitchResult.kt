/*
 * One frame's pitch estimate; voiced comes from a native flag thresholded at 0.5.
 */
package com.evtato.audio

data class PitchResult(val frequency: Float, val confidence: Float, val voiced: Boolean)
