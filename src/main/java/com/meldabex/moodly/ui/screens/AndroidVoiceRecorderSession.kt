/*
 * Records 16-bit mono PCM from the microphone on a background thread into memory, measuring each
 * frame's loudness as it goes, and writes the WAV file only when stopped. start must return true
 * before stop can yield a file. stop joins the reader thread before the buffer and counters are
 * used. releaseAndDelete stops recording and removes the file.
 */
package com.meldabex.moodly.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.sqrt

/** One recording from the microphone (a device; under Robolectric its stand-in) as a 16 kHz mono WAV file, with its speech measures. */
class AndroidVoiceRecorderSession {
    private var audioRecord: AudioRecord? = null
    private var worker: Thread? = null
    private var file: File? = null
    private val pcm = ByteArrayOutputStream()
    @Volatile
    private var recording = false
    private var frames = 0
    private var sumSquares = 0.0
    private val sampleCount: Int get() = pcm.size() / 2

    val durationSeconds: Double get() = sampleCount.toDouble() / SAMPLE_RATE

    // The speech measures, over 20 ms frames.
    var speechFrames = 0
        private set
    var vadSpeechFrames = 0
        private set
    var maxAmplitude = 0
        private set
    val speechMs: Int get() = speechFrames * FRAME_MS
    /**
     * Root mean square over every sample of the recording, not per frame.
     */
    val rmsAmplitude: Double get() = if (sampleCount == 0) 0.0 else sqrt(sumSquares / sampleCount)
    val activeRatio: Double get() = if (frames == 0) 0.0 else speechFrames.toDouble() / frames

    @SuppressLint("MissingPermission")
    fun start(context: Context): Boolean {
        // AudioRecord takes bytes, so the floor FRAME_SAMPLES * 8 = 2560 bytes holds 1280 samples,
        // four 20 ms frames of 320 samples each.
        val bufferSize = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), FRAME_SAMPLES * 8)
        val record = runCatching { AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize) }.getOrNull()
        // A constructor that threw leaves record null, and null?.state fails this check too. A
        // record that failed to initialise is released before returning false.
        if (record?.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            return false
        }
        audioRecord = record
        file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.wav")
        record.startRecording()
        recording = true
        worker = thread(name = "voice-recorder") { readLoop(record) }
        return true
    }

    /** Stops recording and gives the WAV file, or null when nothing was recorded. */
    fun stop(): File? {
        // Clearing audioRecord first makes a second stop, such as the one releaseAndDelete makes,
        // return null without touching the released record.
        val record = audioRecord ?: return null
        audioRecord = null
        recording = false
        // recording is volatile, so the worker sees false and leaves its loop. join then
        // guarantees pcm and the counters are complete and no longer written.
        worker?.join()
        runCatching { record.stop() }
        record.release()
        if (sampleCount == 0) return null
        return file?.apply { writeBytes(wavHeader(pcm.size()) + pcm.toByteArray()) }
    }

    fun releaseAndDelete() {
        stop()
        file?.delete()
        file = null
    }

    private fun readLoop(record: AudioRecord) {
        val buffer = ShortArray(FRAME_SAMPLES)
        val startedAt = System.nanoTime()
        while (recording) {
            // No faster than real time: a device blocks in read, a stand-in may not.
            if (sampleCount + FRAME_SAMPLES > (System.nanoTime() - startedAt) / 1e9 * SAMPLE_RATE) {
                Thread.sleep(5)
                continue
            }
            val read = record.read(buffer, 0, FRAME_SAMPLES)
            // A negative value is an AudioRecord error code. It ends the loop, and the recording
            // keeps what was already read.
            if (read < 0) break
            if (read == 0) continue
            var squares = 0.0
            for (i in 0 until read) {
                val sample = buffer[i].toInt()
                pcm.write(sample and 0xFF)
                pcm.write(sample shr 8 and 0xFF)
                maxAmplitude = maxOf(maxAmplitude, abs(sample))
                squares += sample.toDouble() * sample
            }
            sumSquares += squares
            frames++
            val rms = sqrt(squares / read)
            // A frame needs an RMS of 300 to count as speech and 800 to count toward
            // vadSpeechFrames, so vadSpeechFrames never exceeds speechFrames.
            if (rms >= SPEECH_RMS) speechFrames++
            if (rms >= VAD_RMS) vadSpeechFrames++
        }
    }

    /**
     * Standard 44-byte PCM WAV header: the RIFF size is 36 plus the data size, the fmt chunk is 16
     * bytes with format 1, and it holds one channel, 16000 Hz, byte rate 32000, block align 2 and
     * 16 bits.
     */
    private fun wavHeader(dataBytes: Int): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(dataBytes)
            .array()

    companion object {
        const val MIME_TYPE = "audio/wav"
        private const val SAMPLE_RATE = 16_000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val FRAME_MS = 20
        private const val FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000
        private const val SPEECH_RMS = 300.0
        private const val VAD_RMS = 800.0
    }
}
