/*
 * Tells Leanback adapters that two channels are the same item when their ids match, and unchanged
 * when they are equal.
 */
package app.live

import androidx.leanback.widget.DiffCallback
import uz.allplay.base.api.model.Channel

class ChannelDiffCallback : DiffCallback<Channel>() {
    override fun areItemsTheSame(oldItem: Channel, newItem: Channel): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: Channel, newItem: Channel): Boolean {
        return oldItem == newItem
    }
}
