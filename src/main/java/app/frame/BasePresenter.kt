@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.frame

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Sealed, so every subclass must be declared in this package and module.
 */
sealed class BasePresenter : MainCoroutineDispatcher(), Delay
