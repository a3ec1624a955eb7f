/*
 * Grid presenter that applies the standard grid setup, then reduces the grid view's top padding by
 * 80 dp and leaves the other three sides unchanged.
 */
package radio.ui

import androidx.leanback.widget.VerticalGridPresenter
import app.util.UiUtils

class PaddedGridPresenter(zoomLevel: Int, enableProgress: Boolean) : VerticalGridPresenter(zoomLevel, enableProgress) {
    override fun initializeGridViewHolder(vh: VerticalGridPresenter.ViewHolder) {
        // The base setup must run first so the grid view and its padding exist before being
        // adjusted.
        super.initializeGridViewHolder(vh)
        val gridView = vh.gridView
        var paddingTop: Int = gridView.paddingTop
        paddingTop -= UiUtils.dpToPx(gridView.context, 80f)
        val paddingBottom: Int = gridView.paddingBottom
        val paddingRight: Int = gridView.paddingRight
        gridView.setPadding(gridView.paddingLeft, paddingTop, paddingRight, paddingBottom)
    }
}
