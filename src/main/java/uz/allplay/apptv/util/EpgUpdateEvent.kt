package uz.allplay.apptv.util

import uz.allplay.base.api.model.EpgProgramm

/**
 * Programmes per channel id, as the EPG list returned them; posted when the player's guide loads.
 */
class EpgUpdateEvent(val programs: HashMap<Int, ArrayList<EpgProgramm>>)
