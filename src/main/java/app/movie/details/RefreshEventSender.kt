/*
 * Function object that posts a new LoginEvent on the EventBus when invoked.
 */
package app.movie.details

import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.LoginEvent

object RefreshEventSender : () -> Unit {
    override fun invoke() {
        EventBus.post(LoginEvent())
    }
}
