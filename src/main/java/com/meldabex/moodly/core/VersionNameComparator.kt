/*
 * Compares version names numerically and returns a negative, zero or positive value, like
 * compareTo.
 */
package com.meldabex.moodly.core

/** Compares version names such as "1.0.10" and "1.0.9" numerically, part by part. */
object VersionNameComparator {
    fun compare(a: String, b: String): Int {
        val left = a.split('.', '-').map { it.toIntOrNull() ?: 0 }
        val right = b.split('.', '-').map { it.toIntOrNull() ?: 0 }
        // Missing parts count as 0, so "1.0" equals "1.0.0".
        for (index in 0 until maxOf(left.size, right.size)) {
            val diff = left.getOrElse(index) { 0 }.compareTo(right.getOrElse(index) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }
}
