/*
 * Extension shortcuts that resolve colors and color state lists through ContextCompat and inflate
 * a layout against a parent view.
 */
package org.fenrovik.expres.utils

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

fun Context.getColorCompat(@ColorRes color: Int) = ContextCompat.getColor(this, color)

fun Context.getColorListCompat(@ColorRes color: Int): ColorStateList? = ContextCompat.getColorStateList(this, color)

/**
 * Passing false means the parent only supplies layout params and the view is not attached, which
 * is the behavior adapters such as RecyclerView expect.
 */
fun ViewGroup.inflate(@LayoutRes layout: Int): View = LayoutInflater.from(context).inflate(layout, this, false)
