/*
 * Pairs a channel with an optional programme entry kept private and nullable.
 */
package uz.allplay.apptv.util

import uz.allplay.base.api.model.Channel
import uz.allplay.base.api.model.EpgProgramm

class ChannelEpg(val channel: Channel, private val program: EpgProgramm?)
