/*
 * Holds the prompt dialog's values and, when invoked, passes them with the composer to
 * ChatDetailScreen.chatPromptDialog in declared order, throwing ClassCastException unless a
 * Composer and an Int arrive.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer

class ChatPromptDialogContent(
    val amount: Int,
    val loading: Boolean,
    val title: String?,
    val message: String?,
    val confirmText: String?,
    val onDismiss: Function0<*>?,
    val onConfirm: Function0<*>?,
    val onSecondary: Function0<*>?,
    val changed: Int,
    val default: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changedByCaller: Any?): Any? {
        return ChatDetailScreen.chatPromptDialog(
            amount, loading, title, message, confirmText, onDismiss, onConfirm, onSecondary, changed, default,
            composer as Composer, changedByCaller as Int
        )
    }
}
