/*
 * Caches the signed-in user's profile and handles logout. getUser emits the cached user only when
 * one exists, refresh is false and the token store is non-empty. Otherwise it loads from the API
 * through loadUser, or fails with NoTokenException when there is no token. loadUser writes the
 * cache, tags Crashlytics with the user id and email, and errors when the response has no user.
 * Each Single passes its inner subscription to the emitter, so disposing the outer Single also
 * disposes the request. logout clears cache and token on either server answer, deletes the push
 * token and signs out of Google when Play Services is available.
 */
package app.fragments

import android.content.Context
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import api.client.TokenStore
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import uz.allplay.base.api.model.UserMe
import uz.allplay.base.api.service.ApiService
import java.io.IOException

class UserSession(private val apiService: ApiService, private val account: TokenStore) {
	private var currentUser: UserMe? = null

	fun getUser(refresh: Boolean = false): Single<UserMe> {
		return Single.create(SingleOnSubscribe<UserMe> { emitter ->
			val compositeDisposable = CompositeDisposable()
			val user = currentUser
			// Example: cached user, refresh false, token present gives an immediate success.
			// Refresh true makes a network load. No token means NoTokenException even with a user
			// cached.
			if (user != null && !refresh && account.isNotEmpty) emitter.onSuccess(user)
			else if (account.isNotEmpty) {
				loadUser()
					.subscribe(Consumer { emitter.onSuccess(it) }, Consumer { t -> emitter.onError(t) })
					.addTo(compositeDisposable)
			} else emitter.onError(NoTokenException())

			emitter.setDisposable(compositeDisposable)
		})
	}

	class NoTokenException : Throwable("No token")

	private fun loadUser(): Single<UserMe> {
		return Single.create(SingleOnSubscribe<UserMe> { emitter ->
			val compositeDisposable = CompositeDisposable()
			// The cache is written in doOnSuccess before data is checked, so a response with null
			// data also resets currentUser to null.
			apiService.getUserMe2()
				.doOnSuccess(Consumer { response -> currentUser = response.data as UserMe? })
				.subscribe(Consumer { response ->
					val data = response.data as UserMe?
					if (data != null) {
						FirebaseCrashlytics.getInstance().setUserId(data.id.toString())
						if (data.email != null) FirebaseCrashlytics.getInstance().setCustomKey("email", data.email!!)
						emitter.onSuccess(data)
					} else emitter.onError(Throwable("Api error"))
				}, Consumer { t -> emitter.onError(t) }).addTo(compositeDisposable)
			emitter.setDisposable(compositeDisposable)
		})
	}

	fun logout(context: Context, onLogout: () -> Unit) {
		apiService.postLogout().enqueue(object : DataCallback<Any>() {
			override fun onError(apiError: ApiError) {
				currentUser = null
                account.api = ""
				onLogout()
			}

			override fun onSuccess(apiSuccess: DataResponse<Any>) {
				currentUser = null
                account.api = ""
				onLogout()
			}
		})

		// Runs on its own thread and is started without waiting for the logout request, so the two
		// run side by side.
		Thread { deletePushToken() }.start()

		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
			val mGoogleSignInClient = GoogleSignIn.getClient(context, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build())
			mGoogleSignInClient.signOut()
		}
	}

	companion object {
		private fun deletePushToken() {
			try { FirebaseMessaging.getInstance().deleteToken() }
			catch (e: IOException) { e.printStackTrace() }
		}
	}
}
