/*
 * Vibrates once for 80 ms at the default amplitude, and returns quietly when getSystemService
 * gives no Vibrator.
 */
package com.evmetro.socketbarcode.util

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** Vibración corta al leer un código. */
fun scanFeedback(ctx: Context) {
    val vibrator = ctx.getSystemService(Vibrator::class.java) ?: return
    vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
}
