/*
 * Tells the Leanback adapter that two channels are the same item when their ids match, and
 * unchanged when they are equal.
 */
package epg

import androidx.leanback.widget.DiffCallback
import uz.allplay.base.api.model.Channel

internal class ChannelDiffCallback : DiffCallback<Channel>() {
    override fun areContentsTheSame(oldItem: Channel, newItem: Channel): Boolean {
        return oldItem == newItem
    }

    override fun areItemsTheSame(oldItem: Channel, newItem: Channel): Boolean {
        return oldItem.id == newItem.id
    }
}
