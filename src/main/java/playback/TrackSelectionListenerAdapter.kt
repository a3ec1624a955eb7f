package playback

import a5.b0_2
import a5.l_2
import g4.y_2

internal class TrackSelectionListenerAdapter(
    private val trackSelector: l_2,
    private val parameters: l_2.d_2,
    private val rendererIndex: Int,
    private val trackGroups: y_2,
) : TrackSelectionDialogBuilder.TrackSelectionListener {
    override fun onTracksSelected(
        isDisabled: Boolean,
        overrides: List<l_2.f_2>?,
    ) {

        // Only the first override is applied; a null or empty list means no override.
        val selectionOverride: l_2.f_2? =
            if (overrides.isNullOrEmpty())
                null
            else
                overrides[0]

        // Built from the parameters captured when the dialog was created.
        trackSelector.h(
            b0_2.b(
                parameters,
                rendererIndex, trackGroups, isDisabled, selectionOverride
            )
        )
    }
}
