/*
 * Provides the small services the billing code uses: log lines written as "method: message" under
 * a tag, the dispatchers it switches between, an error tracker that only logs, a remote switch,
 * and dialogs. BillingDialogs.show turns an AlertDialog into a suspending call that resumes with
 * the button pressed, or with Dismissed when the dialog is cancelled.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.app.AlertDialog
import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class BillingLogger {
    fun log(tag: String, method: String, message: String?) {
        Log.i(tag, "$method: $message")
    }

    fun logError(tag: String, method: String, message: String?) {
        Log.e(tag, "$method: $message")
    }
}

class BillingDispatchers {
    val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default

    /** Android's main thread, where store calls and dialogs run. */
    val platformDispatcher: CoroutineDispatcher = Dispatchers.Main
}

class BillingTracker(private val logger: BillingLogger) {
    fun trackError(error: BillingError, method: String, stage: String) {
        // Writes "stage method error" at error level and sends nothing anywhere else.
        logger.logError("BillingTracker", "trackError", "$stage $method $error")
    }

    fun trackFailPopupShown(productId: String) {
        logger.log("BillingTracker", "trackFailPopupShown", productId)
    }

    fun trackFailPopupResult(dialogResult: DialogResult, productId: String) {
        logger.log("BillingTracker", "trackFailPopupResult", "$productId $dialogResult")
    }
}

/** Remote switches, off until set. */
class RemoteConfig {
    val runtime = RuntimeConfig()
}

class RuntimeConfig {
    @Suppress("PropertyName")
    var saypay_fail_popup: String? = null
}

/**
 * String?.toBoolean gives true only for "true", ignoring case; null and any other text give false,
 * so "yes" is false.
 */
fun asBoolean(value: String?) = value.toBoolean()

class BillingDialogs(private val activity: Activity) {
    /** Shows a dialog and suspends until the user answers it. */
    suspend fun show(title: Int, message: Int, positive: Int, negative: Int? = null): DialogResult =
        suspendCancellableCoroutine { continuation ->
            val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive) { _, _ -> continuation.resume(DialogResult.Positive) }
                .setOnCancelListener { continuation.resume(DialogResult.Dismissed) }
            if (negative != null) {
                builder.setNegativeButton(negative) { _, _ -> continuation.resume(DialogResult.Negative) }
            }
            // The dialog is built and shown inside the suspension block, so show must run on the
            // main thread. Pressing a button dismisses the dialog without cancelling it, so the
            // cancel listener never fires after a button and the continuation resumes only once.
            val dialog = builder.show()
            // If the waiting coroutine is cancelled, the dialog is closed; dismiss does not fire
            // the cancel listener, so no resume follows.
            continuation.invokeOnCancellation { dialog.dismiss() }
        }

    /** Shows a dialog without waiting for the answer. */
    fun showMessage(title: Int, message: Int, action: Int) {
        // The button has no listener and only closes the dialog, and the caller carries on without
        // waiting.
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(action, null).show()
    }
}
