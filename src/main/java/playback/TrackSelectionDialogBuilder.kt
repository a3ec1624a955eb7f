package playback

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.TrackGroupArray as y_2
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.TrackNameProvider as x_2
import com.google.android.exoplayer2.ui.TrackSelectionView
import com.google.android.exoplayer2.util.Assertions
import uz.allplay.apptv.R
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector as l_2

/**
 * Builder for a dialog with a [TrackSelectionView].
 */
class TrackSelectionDialogBuilder(
    private val context: Context,
    private val title: CharSequence,
    trackSelector: l_2, rendererIndex: Int,
) {
    /**
     * Listener to be notified when a selection has been made.
     */
    interface TrackSelectionListener {
        /**
         * Called when tracks are selected.
         *
         * @param isDisabled  Whether the renderer is disabled.
         * @param overrides   Selected track selection overrides for the renderer.
         */
        fun onTracksSelected(isDisabled: Boolean, overrides: List<DefaultTrackSelector.SelectionOverride>?)
    }

    private val rendererIndex: Int
    private val mappedTrackInfo: MappingTrackSelector.MappedTrackInfo
    private val listener: TrackSelectionListener
    private var allowAdaptiveSelections: Boolean = false
    /**
     * There is no setter, so the view always receives false.
     */
    private var allowMultipleOverrides: Boolean = false
    private var showDisableOption: Boolean = false
    private val overrides: List<DefaultTrackSelector.SelectionOverride>
    private var rendererDisabled: Boolean = false
    private var trackNameProvider: x_2? = null

    /**
     * Creates a builder for a track selection dialog.
     *
     * @param context           Context for building the dialog.
     * @param title             Title of the dialog.
     * @param trackSelector     Track selector from which information about available tracks is
     * obtained.
     * @param rendererIndex     The index of the renderer for which to display tracks in the dialog.
     */
    init {
        // Read once here; build() uses this value rather than querying the selector again.
        mappedTrackInfo = Assertions.checkNotNull(
            trackSelector.currentMappedTrackInfo
        )
        this.rendererIndex = rendererIndex
        val trackGroups: y_2 =
            mappedTrackInfo.getTrackGroups(rendererIndex)
        val parameters: DefaultTrackSelector.Parameters = trackSelector.parameters
        // The adapter keeps the parameters as they were at construction and passes them along when
        // a selection is made.
        listener = TrackSelectionListenerAdapter(
            trackSelector, parameters, rendererIndex, trackGroups
        )
        // The initial disabled state and override come from the same parameters for this renderer.
        rendererDisabled = parameters.getRendererDisabled(rendererIndex)
        val override: DefaultTrackSelector.SelectionOverride? = parameters.getSelectionOverride(rendererIndex, trackGroups)
        // Holds at most one override; no override gives an empty list.
        overrides =
            override?.let { listOf(it) } ?: emptyList()
    }

    /**
     * Sets whether adaptive selections (consisting of more than one track) can be made using the
     * selection view.
     *
     *
     * The default value is `false`.
     *
     * @param allowAdaptiveSelections Whether adaptive selections can be made.
     * @return This builder, for convenience.
     */
    fun setAllowAdaptiveSelections(allowAdaptiveSelections: Boolean): TrackSelectionDialogBuilder {
        this.allowAdaptiveSelections = allowAdaptiveSelections
        return this
    }

    /**
     * Sets whether an option is available for disabling the renderer.
     *
     *
     * The default value is `false`.
     *
     * @param showDisableOption Whether the disable option is shown.
     * @return This builder, for convenience.
     */
    fun setShowDisableOption(showDisableOption: Boolean): TrackSelectionDialogBuilder {
        this.showDisableOption = showDisableOption
        return this
    }

    /**
     * Set a [x_2] to use to provide names for the tracks.
     *
     * @param trackNameProvider The [x_2] to use.
     */
    fun setTrackNameProvider(trackNameProvider: x_2): TrackSelectionDialogBuilder {
        this.trackNameProvider = trackNameProvider
        return this
    }

    /**
     * Builds the dialog.
     *
     * @return The built dialog.
     */
    fun build(): AlertDialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val root = LayoutInflater.from(builder.context)
            .inflate(R.layout.exo_track_selection_dialog, null)
        val trackSelectionView =
            root.findViewById<TrackSelectionView>(R.id.exo_track_selection_view)!!
        trackSelectionView.setAllowMultipleOverrides(allowMultipleOverrides)
        trackSelectionView.setAllowAdaptiveSelections(allowAdaptiveSelections)
        trackSelectionView.setShowDisableOption(showDisableOption)
        // The !! is needed because a var property cannot be smart-cast after the null check.
        if (trackNameProvider != null) {
            trackSelectionView.setTrackNameProvider(trackNameProvider!!)
        }
        // The view takes the renderer's groups as Tracks groups and overrides keyed by group; the
        // selection callback forwards to the listener as selector overrides.
        val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
        val groups = (0 until trackGroups.length).map { g ->
            val group = trackGroups.get(g)
            Tracks.Group(group,
                mappedTrackInfo.getAdaptiveSupport(rendererIndex, g, false) != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED,
                IntArray(group.length) { mappedTrackInfo.getTrackSupport(rendererIndex, g, it) }, BooleanArray(group.length))
        }
        trackSelectionView.init(
            groups,
            rendererDisabled,
            overrides.associate { trackGroups.get(it.groupIndex) to TrackSelectionOverride(trackGroups.get(it.groupIndex), it.tracks.toList()) },
            null,
            TrackSelectionView.TrackSelectionListener { isDisabled, overrides ->
                listener.onTracksSelected(isDisabled, overrides.values.map {
                    DefaultTrackSelector.SelectionOverride(trackGroups.indexOf(it.mediaTrackGroup), *it.trackIndices.toIntArray())
                })
            })
        // The Close button has no listener, so it only dismisses the dialog; nothing is applied on
        // close.
        return builder
            .setTitle(title)
            .setView(root)
            .setPositiveButton(R.string.close, null)
            .create()
    }
}
