/*
 * Declares a sealed main-dispatcher base that also supports coroutine delays, opting into internal
 * coroutine APIs.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.frame

import kotlinx.coroutines.Delay as ScreensaverChangedEvent
import kotlinx.coroutines.MainCoroutineDispatcher as BaseDispatcher

sealed class BasePresenter : BaseDispatcher(), ScreensaverChangedEvent
