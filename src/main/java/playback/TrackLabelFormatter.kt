/*
 * Turns an ExoPlayer Format into a human-readable track name for the TrackNameProvider interface.
 * A shared resolver first settles the track type from MIME types, codecs or known media
 * properties. Type 2 is then described by role, resolution and bitrate, type 1 by display label,
 * channels and bitrate, and anything else by display label alone. Non-empty parts are chained
 * through the localized list format, and an all-empty result becomes the "unknown" string.
 */
package playback

import android.content.res.Resources
import android.text.TextUtils
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.ui.TrackNameProvider as x_2
import com.google.android.exoplayer2.util.Assertions
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import java.util.Locale
import uz.allplay.apptv.R
import com.google.android.exoplayer2.Format as s1_2

class TrackLabelFormatter(resources: Resources?) : x_2 {
    /**
     * Throws at construction if resources is null.
     */
    private val resources: Resources = Assertions.checkNotNull(resources)

    override fun getTrackName(format: Format): String {
        // Parts that come out empty are skipped by joinLabels, so a video track with no role flags
        // and unknown bitrate shows only its resolution.
        return when (trackTypeResolver.resolveTrackType(format)) {
            1 -> {
                joinLabels(
                    getDisplayLabel(format),
                    getChannelLabel(format),
                    getBitrateLabel(format)
                )
            }

            2 -> {
                joinLabels(
                    getRoleLabel(format),
                    getResolutionLabel(format),
                    getBitrateLabel(format)
                )
            }

            else -> getDisplayLabel(format)
        }.ifEmpty {
            // Reached only when every part was empty, for example an unresolved type with no
            // label, language or roles.
            resources.getString(R.string.exo_track_unknown)
        }
    }

    private fun getChannelLabel(format: s1_2): String {
        // Unknown (-1) or non-positive counts give no channel label. Counts of 6 and 7 both read
        // as 5.1, 8 reads as 7.1, and 3, 4, 5 or 9 and more use the generic surround string.
        if (format.channelCount == -1 || format.channelCount < 1) {
            return ""
        }
        return when (format.channelCount) {
            1 -> {
                resources.getString(R.string.exo_track_mono)
            }

            2 -> {
                resources.getString(R.string.exo_track_stereo)
            }

            6, 7 -> {
                resources.getString(R.string.exo_track_surround_5_point_1)
            }

            8 -> {
                resources.getString(R.string.exo_track_surround_7_point_1)
            }

            else -> {
                resources.getString(R.string.exo_track_surround)
            }
        }
    }

    private fun getBitrateLabel(format: s1_2): String {
        // The bitrate is passed in megabits, so 2500000 becomes 2.5 for the format string.
        return if (format.bitrate == -1) {
            ""
        } else resources.getString(
            R.string.exo_track_bitrate,
            format.bitrate / 1000000f
        )
    }

    private fun getLabel(format: s1_2): String {
        return (format.label ?: "")
    }

    /**
     * An explicit label on the format takes precedence over language and role.
     */
    private fun getDisplayLabel(format: s1_2): String {
        val languageAndRole =
            joinLabels(getLanguageName(format), getRoleLabel(format))
        val label: String = getLabel(format)
        return if (TextUtils.isEmpty(label)) languageAndRole else label
    }

    private fun getLanguageName(format: s1_2): String {
        val language = format.language
        // "und" is treated like no language. From API 21 the tag is parsed as BCP 47, so "pt-BR"
        // keeps its region. Below 21 the whole string becomes the language code.
        if (TextUtils.isEmpty(language) || "und" == language) {
            return ""
        }
        val locale = if (Util.SDK_INT >= 21) Locale.forLanguageTag(language) else Locale(language)
        return locale.displayName
    }

    private fun getResolutionLabel(format: s1_2): String {
        // Both dimensions must be known, for example 1920 and 1080.
        return if (format.width == -1 || format.height == -1) {
            ""
        } else resources.getString(
            R.string.exo_track_resolution,
            format.width, format.height
        )
    }

    private fun getRoleLabel(format: s1_2): String {
        var roles = ""
        // Each set bit appends the role string the code pairs with it, in this order. The mask
        // 0x440 matches when either of its two bits is set.
        if (format.roleFlags and 2 != 0) {
            roles = resources.getString(R.string.exo_track_role_alternate)
        }
        if (format.roleFlags and 4 != 0) {
            joinLabels(
                roles,
                resources.getString(R.string.exo_track_role_supplementary)
            ).also { roles = it }
        }
        if (format.roleFlags and 8 != 0) {
            joinLabels(roles, resources.getString(R.string.exo_track_role_commentary))
                .also { roles = it }
        }
        if (format.roleFlags and 0x440
            != 0
        ) {
            joinLabels(roles, resources.getString(R.string.exo_track_role_closed_captions))
                .also { roles = it }
        }
        return roles
    }

    /**
     * Empty inputs are skipped and the first non-empty one is kept as is. Each later one is
     * combined through the list format, so ("English", "", "1.5") joins only "English" and "1.5",
     * and all-empty input returns "".
     */
    private fun joinLabels(vararg labels: String): String {
        var labelsJoined = ""
        for (labelToJoin in labels) {
            if (labelToJoin.length > 0) {
                labelsJoined =
                    if (TextUtils.isEmpty(labelsJoined)) labelToJoin else resources.getString(
                        R.string.exo_item_list,
                        labelsJoined,
                        labelToJoin
                    )
            }
        }
        return labelsJoined
    }

    /** Resolves the track type of a format (1 audio, 2 video, -1 unknown), with fallbacks. */
    private class TrackTypeResolver {
        /**
         * Fallbacks run in order: sample MIME type, then video codecs before audio codecs, then
         * known dimensions, then known channel count or sample rate. A codec string that names
         * both video and audio resolves as 2.
         */
        fun resolveTrackType(format: s1_2): Int {
            val trackType: Int = MimeTypes.getTrackType(format.sampleMimeType)
            return if (trackType != -1) {
                trackType
            } else if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
                2
            } else if (MimeTypes.getAudioMediaMimeType(format.codecs)
                != null
            ) {
                1
            } else if (format.width != -1 || format.height != -1) {
                // Resolution is known.
                2
            } else if (format.channelCount != -1 || format.sampleRate != -1) {
                // Audio properties are known.
                1
            } else {
                -1
            }
        }
    }

    companion object {
        /**
         * One stateless resolver is shared by all formatter instances.
         */
        private val trackTypeResolver = TrackTypeResolver()
    }
}
