/*
 * Holds one top-level constant set to true, reachable from Java as DecoderKt.ASYNC_MODE.
 */
@file:JvmName("DecoderKt")

package com.telbelix.photon.video

const val ASYNC_MODE = true
