package app.frame

import core.BaseDispatcher
import core.ScreensaverChangedEvent

/**
 * Sealed, so every subclass must be declared in this package and module.
 */
sealed class BasePresenter : BaseDispatcher(), ScreensaverChangedEvent
