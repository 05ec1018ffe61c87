package com.meldabex.moodly.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import kotlin.concurrent.thread
import kotlin.math.sqrt

/** What a recording holds, measured on the device in 20 ms frames. */
data class VoiceSpeechMeasures(
    val speechMs: Int,
    val speechFrames: Int,
    val vadSpeechFrames: Int,
    val maxAmplitude: Int,
    val rmsAmplitude: Double,
    val activeRatio: Double
)

/**
 * One recording from the microphone (a device: under Robolectric the host's AudioRecord stand-in
 * supplies the samples). It writes 16 kHz mono 16-bit PCM as a WAV file in the cache directory and
 * measures the speech in it. The caller must hold the RECORD_AUDIO permission.
 */
class AndroidVoiceRecorderSession {
    private var audioRecord: AudioRecord? = null
    private var worker: Thread? = null
    private var output: RandomAccessFile? = null
    private var file: File? = null

    @Volatile
    private var recording = false
    private var sampleCount = 0L
    private var frameCount = 0
    private var speechFrameCount = 0
    private var vadFrameCount = 0
    private var maxAmplitude = 0
    private var sumSquares = 0.0

    val durationSeconds: Double get() = sampleCount.toDouble() / SAMPLE_RATE

    val measures: VoiceSpeechMeasures
        get() = VoiceSpeechMeasures(
            speechMs = speechFrameCount * FRAME_MS,
            speechFrames = speechFrameCount,
            vadSpeechFrames = vadFrameCount,
            maxAmplitude = maxAmplitude,
            rmsAmplitude = if (sampleCount == 0L) 0.0 else sqrt(sumSquares / sampleCount),
            activeRatio = if (frameCount == 0) 0.0 else speechFrameCount.toDouble() / frameCount
        )

    /** Starts recording; false when the microphone cannot be opened. */
    @SuppressLint("MissingPermission")
    fun start(context: Context): Boolean {
        if (recording) return true
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val record = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, maxOf(minBuffer, FRAME_SAMPLES * 8))
        }.getOrNull()
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            return false
        }
        val target = File(context.cacheDir, "voice_${System.currentTimeMillis()}.wav")
        val raf = RandomAccessFile(target, "rw")
        raf.setLength(0)
        raf.write(ByteArray(WAV_HEADER_BYTES))
        audioRecord = record
        output = raf
        file = target
        record.startRecording()
        recording = true
        worker = thread(name = "voice-recorder") { readLoop(record, raf) }
        return true
    }

    /** Stops recording and gives the WAV file, or null when nothing was recorded. */
    fun stop(): File? {
        if (!finish()) return null
        val target = file ?: return null
        if (sampleCount == 0L) {
            target.delete()
            file = null
            return null
        }
        return target
    }

    /** Stops any recording and deletes its file. */
    fun releaseAndDelete() {
        finish()
        file?.delete()
        file = null
    }

    private fun finish(): Boolean {
        val record = audioRecord ?: return false
        recording = false
        worker?.join()
        worker = null
        runCatching { record.stop() }
        record.release()
        audioRecord = null
        output?.let { raf ->
            raf.seek(0)
            raf.write(wavHeader(sampleCount * 2))
            raf.close()
        }
        output = null
        return true
    }

    private fun readLoop(record: AudioRecord, raf: RandomAccessFile) {
        val buffer = ShortArray(FRAME_SAMPLES)
        val bytes = ByteArray(FRAME_SAMPLES * 2)
        val startedAt = System.nanoTime()
        while (recording) {
            // Reads no faster than real time: a device blocks in read, a stand-in may not.
            val due = (System.nanoTime() - startedAt) / 1_000_000_000.0 * SAMPLE_RATE
            if (sampleCount + FRAME_SAMPLES > due) {
                Thread.sleep(5)
                continue
            }
            val read = record.read(buffer, 0, FRAME_SAMPLES)
            if (read < 0) break
            if (read == 0) continue
            var frameSquares = 0.0
            for (i in 0 until read) {
                val sample = buffer[i].toInt()
                bytes[i * 2] = (sample and 0xFF).toByte()
                bytes[i * 2 + 1] = (sample shr 8 and 0xFF).toByte()
                val amplitude = kotlin.math.abs(sample)
                if (amplitude > maxAmplitude) maxAmplitude = amplitude
                frameSquares += sample.toDouble() * sample
            }
            raf.write(bytes, 0, read * 2)
            sumSquares += frameSquares
            sampleCount += read
            frameCount++
            val frameRms = sqrt(frameSquares / read)
            if (frameRms >= SPEECH_RMS) speechFrameCount++
            if (frameRms >= VAD_RMS) vadFrameCount++
        }
    }

    private fun wavHeader(dataBytes: Long): ByteArray {
        val header = java.nio.ByteBuffer.allocate(WAV_HEADER_BYTES).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt()).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(dataBytes.toInt())
        return header.array()
    }

    companion object {
        const val MIME_TYPE = "audio/wav"
        private const val SAMPLE_RATE = 16_000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val FRAME_MS = 20
        private const val FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000
        private const val WAV_HEADER_BYTES = 44
        private const val SPEECH_RMS = 300.0
        private const val VAD_RMS = 800.0
    }
}
