/*
 * Starts the Google Play in-app review flow when JavaScript calls requestReview through the React
 * Native bridge. The call first checks that there is a current activity, then asks a ReviewManager
 * for a review flow, and launches that flow with the activity and the ReviewInfo it got back.
 * Every outcome resolves the promise with a map from createResultMap and never rejects it. A
 * result is success only when the launched flow completes; a missing activity, a failed request or
 * a null ReviewInfo each resolve with success false and an error message.
 */
package io.dortatec.client.android.playstore

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

class AppStoreReview(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "EXAMPLEAPP:AppStoreReview"
        const val NAME = "ATVAppStoreReview" // This name is used in JS
    }

    /**
     * Always writes both keys. The error key is an explicit null when there is no message, so JS
     * gets the same shape every time: createResultMap(success = true) gives {error: null, success:
     * true}.
     */
    private fun createResultMap(errorMessage: String? = null, success: Boolean): WritableMap {
        val map = Arguments.createMap()
        if (errorMessage != null) {
            map.putString("error", errorMessage)
        } else {
            map.putNull("error")
        }
        map.putBoolean("success", success)
        return map
    }

    override fun getName(): String = NAME

    @ReactMethod
    fun requestReview(promise: Promise) {
        // The activity is read once into a local. The completion listener then launches the flow
        // on the same activity that passed the null check, even if the module's current activity
        // changes in the meantime.
        val currentActivity = currentActivity

        if (currentActivity == null) {
            Log.w(TAG, "Current activity is null. Cannot launch review flow.")
            promise.resolve(createResultMap(errorMessage = "Current activity is null.", success = false))
            return
        }

        val manager: ReviewManager = ReviewManagerFactory.create(reactContext)
        val request = manager.requestReviewFlow()

        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                if (reviewInfo != null) {
                    val flow = manager.launchReviewFlow(currentActivity, reviewInfo)
                    flow.addOnCompleteListener { _ ->
                        // Resolves as success once the review flow completes, whatever its outcome
                        promise.resolve(createResultMap(success = true))
                    }
                } else {
                    Log.w(TAG, "ReviewInfo is null after successful request.")
                    promise.resolve(createResultMap(errorMessage = "ReviewInfo was null.", success = false))
                }
            } else {
                Log.w(TAG, "Failed to request review flow", task.exception)
                val exception = task.exception
                // Falls back to "Unknown error" when the task has no exception or the exception
                // has no localized message.
                promise.resolve(createResultMap(errorMessage = exception?.localizedMessage ?: "Unknown error", success = false))
            }
        }
    }
}
