/*
 * Renders the items of a BoundItem's ObjectAdapter as child views of a ControlBar, each built by
 * the BoundItem's presenter. Binding a row registers the view holder's observer on that adapter
 * and runs refreshControls, which trims surplus children, binds at most ten items and sets the
 * spacing; later full changes refresh again and range changes rebind items. Child focus is
 * reported through selectedListener and clicks through itemListener, and the companion's dimension
 * caches are shared by every instance.
 */
package app.presenter

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter

import uz.allplay.apptv.R
import uz.allplay.apptv.playback.ControlBar

/**
 * Presenter that binds the items of a [BoundItem]'s adapter into a [ControlBar].
 */

class ControlBarAdapter(private val layoutResId:
                                              Int) : Presenter() {

    /**
     * Receives clicks on child views, with the item read from the adapter at click time.
     */
    var itemListener: ControlBarListener? = null
    var selectedListener: ControlBarCallback? = null
    /**
     * Read only when a view holder is created, so changing it later does not affect existing
     * holders.
     */
    var defaultFocusToMiddle = true

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(layoutResId,
                parent, false)
        return ControlBarViewHolder(v)
    }

    override fun onBindViewHolder(holder: Presenter.ViewHolder, item: Any) {
        val vh = holder as ControlBarViewHolder
        val row = item as BoundItem

        // Registers the observer only when the adapter differs from the one already held, so
        // rebinding the same row does not register it twice.
        if (vh.adapter !== row.adapter) {
            vh.adapter = row.adapter
            if (vh.adapter != null) {
                vh.adapter?.registerObserver(vh.adapterListener)
            }
        }

        vh.presenter = row.presenter
        vh.row = row

        vh.refreshControls(vh.presenter)
    }

    /**
     * Detaches the observer and the row but keeps the presenter and the cached child holders for
     * reuse.
     */
    override fun onUnbindViewHolder(holder: Presenter.ViewHolder) {
        val vh = holder as ControlBarViewHolder
        if (vh.adapter != null) {
            vh.adapter?.unregisterObserver(vh.adapterListener)
            vh.adapter = null
        }
        vh.row = null
    }

    /**
     * Zero marks the cached value as unloaded, so the resource is read once for all instances
     * unless it is itself zero.
     */
    fun getChildMargin(context: Context): Int {
        if (defaultChildMargin == 0) {
            defaultChildMargin = context.resources.getDimensionPixelSize(
                    R.dimen.lb_playback_controls_child_margin_default)
        }
        return defaultChildMargin
    }

    fun getControlIconWidth(context: Context): Int {
        if (controlIconWidth == 0) {
            controlIconWidth = context.resources.getDimensionPixelSize(
                    R.dimen.lb_control_icon_width)
        }
        return controlIconWidth
    }

    inner class ControlBarViewHolder(rootView: View) : Presenter.ViewHolder(rootView) {

        val viewCache = SparseArray<Presenter.ViewHolder>()
        private val controlBar: ControlBar = rootView.findViewById<View>(R.id.control_bar) as ControlBar
        private val controlsContainer: View? = rootView.findViewById(R.id.controls_container)
        var adapter: ObjectAdapter? = null
        var row: BoundItem? = null
        var presenter: Presenter? = null

        val adapterListener: ObjectAdapter.DataObserver

        init {
            controlBar.setDefaultFocusToMiddle(defaultFocusToMiddle)
            controlBar.setOnChildFocusedListener(object : ControlBar.OnChildFocusedListener {
                override fun onChildFocused(child: View?, focused: View?) {
                    if (selectedListener == null) {
                        return
                    }
                    // Looks up keys 0 to size minus one, which match the indices bindItem caches,
                    // so i is also the adapter index passed to selectedListener.
                    val count: Int = viewCache.size()
                    for (i in 0 until count) {
                        if (viewCache[i]?.view === child) {
                            selectedListener?.onItemSelected(viewCache[i],
                                    adapter?.get(i), row)
                            break
                        }
                    }
                }
            })
            // A full change rebuilds all controls; a range change rebinds only the listed
            // positions.
            adapterListener = object : ObjectAdapter.DataObserver() {
                override fun onChanged() {
                    if (adapter === this@ControlBarViewHolder.adapter) {
                        refreshControls(presenter)
                    }
                }

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                    if (adapter === this@ControlBarViewHolder.adapter) {
                        for (i in 0 until itemCount) {
                            rebindItem(positionStart + i, presenter)
                        }
                    }
                }
            }
        }

        fun rebindItem(index: Int, presenter: Presenter?) {
            bindItem(index, adapter,
                    presenter)
        }

        private fun computeSpacing(context: Context): Int {
            val iconWidth: Int = getControlIconWidth(context)
            val spacing: Int = getChildMargin(context) + iconWidth
            return spacing
        }

        /**
         * Creates and caches the child holder on first use for an index; later calls reuse it and
         * only rebind the item.
         */
        private fun bindItem(index: Int, adapter: ObjectAdapter?,
                             presenter: Presenter?) {
            var vh: Presenter.ViewHolder? = viewCache[index]
            val item: Any? = adapter?.get(index)

            if (vh == null) {
                vh = presenter?.onCreateViewHolder(controlBar)
                viewCache.put(index, vh)
                // The listener looks the item up again when clicked, so it reports whatever the
                // adapter holds at that index then.
                presenter?.setOnClickListener(vh) { view ->
                    val clickedItem: Any? = this@ControlBarViewHolder.adapter?.get(index)
                    if (itemListener != null) {
                        itemListener?.onItemBound(vh, clickedItem, row)
                    }
                }
            }
            // Re-attaches a cached view that refreshControls removed when the item count shrank
            // and later grew back.
            if (vh?.view?.getParent() == null) {
                controlBar.addView(vh?.view)
            }
            presenter?.onBindViewHolder(vh, item)
        }

        fun refreshControls(presenter: Presenter?) {
            val adapter = adapter ?: return

            val itemCount: Int = adapter.size()

            // If the focused child lies past the new item count, focus first moves to the last
            // remaining child; e.g. focus on child 4 with 3 items moves to child 2.
            val focused = controlBar.focusedChild
            if (focused != null && itemCount > 0) {
                val focusedIndex: Int = controlBar.indexOfChild(focused)
                if (focusedIndex >= itemCount) {
                    controlBar.getChildAt(adapter.size() - 1).requestFocus()
                }
            }

            // Remove every child view past the item count, starting from the last one.
            for (i in controlBar.getChildCount() - 1 downTo itemCount) {
                // With 5 children and 3 items, this removes children 4 and then 3.
                controlBar.removeViewAt(i)
            }

            // Only the first ten items are bound; with 12 items, indices 0 to 9 get views.
            val count: Int = minOf(itemCount, 10)
            for (i in 0 until count) {
                bindItem(i, adapter, presenter)
            }

            val context: Context = controlBar.context
            controlBar.setChildMarginFromCenter(computeSpacing(context))
        }
    }

    interface ControlBarCallback {
        fun onItemSelected(itemViewHolder: Presenter.ViewHolder?,
                           item: Any?, rowViewHolder: ControlBarAdapter.BoundItem?)
    }

    interface ControlBarListener {
        fun onItemBound(itemViewHolder: Presenter.ViewHolder?,
                        item: Any?, rowViewHolder: ControlBarAdapter.BoundItem?)
    }

    /**
     * Row item pairing the child presenter with the adapter of children; a null adapter makes
     * refreshControls do nothing.
     */
    open class BoundItem {
        @JvmField
        var presenter : Presenter? = null
        @JvmField
        var adapter : ObjectAdapter? = null
    }

    companion object Companion {
        private var defaultChildMargin: Int = 0
        private var controlIconWidth : Int = 0
    }
}
