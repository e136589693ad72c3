/*
 * Maps the codec names accepted by Encoder.start to a MIME type and a lambda that adjusts the
 * format; a name missing from the map makes start return 1.
 */
@file:JvmName("EncoderKt")

package com.telbelix.photon.video

import android.media.MediaFormat

private val MimeTypes1 = mapOf<String, Pair<String, (fmt: MediaFormat) -> Unit>>()

val MimeTypes: Map<String, Pair<String, (fmt: MediaFormat) -> Unit>> = mapOf(
    "VideoVP8" to (MediaFormat.MIMETYPE_VIDEO_VP8 to { _: MediaFormat -> }),
    "VideoVP9" to (MediaFormat.MIMETYPE_VIDEO_VP9 to { _: MediaFormat -> }),
    "VideoH264" to (MediaFormat.MIMETYPE_VIDEO_AVC to { f: MediaFormat -> f.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1) }),
    "VideoAV1" to (MediaFormat.MIMETYPE_VIDEO_AV1 to { _: MediaFormat -> }),
    "VideoH265" to (MediaFormat.MIMETYPE_VIDEO_HEVC to { f: MediaFormat -> f.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1) }),
)
