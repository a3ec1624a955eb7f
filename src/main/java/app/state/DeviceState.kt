/*
 * Pairs a Device with a changeable active flag and a fixed locked flag.
 */
package app.state

import uz.allplay.base.api.model.Device

class DeviceState(
    val device: Device,
    var isActive: Boolean,
    val isLocked: Boolean
) {
}
