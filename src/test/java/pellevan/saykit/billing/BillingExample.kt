/*
 * Runs the billing manager once from end to end under Robolectric. It enables billing and SayPay,
 * fetches a product, starts a purchase that names no payment system, and lists the unconfirmed
 * purchases, printing each result. Both stores start out unpaid, so the purchase stops on a
 * dialog. The test idles the main looper to reach that dialog, presses its positive button, and
 * idles again so the coroutine can finish.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.math.BigDecimal

/** The host app's part, on Robolectric's Android, with the stand-ins from stubs/ as the stores. */
@RunWith(RobolectricTestRunner::class)
class BillingExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val platformStore = PlatformStore(listOf(ProductDetails("coins_100", Price(BigDecimal("0.99"), "EUR"))))
        val manager = BillingManager(BillingDependenciesImpl(activity, platformStore, SayPayStore()))
        val request = ProductRequest("coins_100", "inapp")

        // Main.immediate runs the block at once on the test thread, which Robolectric treats as
        // the main thread, until the block first suspends.
        val job = CoroutineScope(Dispatchers.Main.immediate).launch {
            manager.updatePurchaseFlags(enabled = true, sayPay = true)
            println("fetchProducts: " + manager.fetchProducts(listOf(request)))
            val params = PurchaseParams(PaymentSystem.Unspecified)
            println("startPurchase: " + manager.startPurchase(request, params, PurchaseOptions("example-app")))
            println("getNonConfirmedProducts: " + manager.getNonConfirmedProducts())
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The stores answer unpaid, so the purchase shows a dialog; the user answers it.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println("dialog: " + shadowOf(dialog).title + " / " + shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Fails if any step is still suspended after the click, for example on a dialog that
        // nobody answered.
        check(job.isCompleted)
    }
}
