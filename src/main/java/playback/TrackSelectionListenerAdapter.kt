/*
 * Applies a track-selection dialog result to a DefaultTrackSelector by rebuilding its parameters
 * for one renderer and that renderer's track groups.
 */
package playback

import com.google.android.exoplayer2.source.TrackGroupArray as y_2
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector as l_2

internal class TrackSelectionListenerAdapter(
    private val trackSelector: l_2,
    private val parameters: DefaultTrackSelector.Parameters,
    private val rendererIndex: Int,
    private val trackGroups: y_2,
) : TrackSelectionDialogBuilder.TrackSelectionListener {
    override fun onTracksSelected(
        isDisabled: Boolean,
        overrides: List<DefaultTrackSelector.SelectionOverride>?,
    ) {

        // Only the first override is used, and a null or empty list clears the renderer's
        // override.
        val selectionOverride: DefaultTrackSelector.SelectionOverride? =
            if (overrides.isNullOrEmpty())
                null
            else
                overrides[0]

        // Builds on the parameters captured when the adapter was created, not on the selector's
        // current ones.
        trackSelector.setParameters(
            TrackSelectionUtil.updateParametersWithOverride(
                parameters,
                rendererIndex, trackGroups, isDisabled, selectionOverride
            )
        )
    }
}
