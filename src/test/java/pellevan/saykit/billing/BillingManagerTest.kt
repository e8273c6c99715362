/*
 * Checks BillingManager against PlatformStore and SayPayStore on Robolectric's main looper. Each
 * call starts with Main.immediate and then idles the looper, so when start returns the Deferred is
 * complete unless the code is waiting on a dialog. The tests then read the latest AlertDialog,
 * press a button with answer, and collect the result with getCompleted. The stores answer NotPaid
 * until a test sets failure, and billing stays off until enable, so each test first sets the flags
 * and failures it needs. JUnit makes a new instance for each test, so every test gets a fresh
 * manager and fresh stores.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.R
import pellevan.saykit.billing.BillingErrorType.*
import java.math.BigDecimal

/**
 * Deferred.getCompleted is marked experimental in kotlinx.coroutines, so its use must be opted
 * into.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val coins = ProductDetails("coins", Price(BigDecimal("1.99"), "EUR"))
    private val request = ProductRequest("coins", "inapp")
    private val options = PurchaseOptions("app")
    private val platform = PlatformStore(listOf(coins))
    private val sayPay = SayPayStore()
    private val manager = BillingManager(BillingDependenciesImpl(activity, platform, sayPay))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts [block] on the main thread, as a caller does, and runs what it posted there. */
    private fun <T> start(block: suspend BillingManager.() -> T) =
        CoroutineScope(Dispatchers.Main.immediate).async { manager.block() }.also { idle() }

    /**
     * getCompleted throws IllegalStateException while the block is still suspended, for example on
     * a dialog, so call fits only steps that need no answer.
     */
    private fun <T> call(block: suspend BillingManager.() -> T): T = start(block).getCompleted()

    private fun enable(sayPay: Boolean = false) = call { updatePurchaseFlags(true, sayPay) }

    /**
     * Returns the Deferred; if a dialog is waiting it is still incomplete, and the caller answers
     * the dialog before reading the result.
     */
    private fun buy(system: PaymentSystem = PaymentSystem.Unspecified) =
        start { startPurchase(request, PurchaseParams(system), options) }

    /**
     * runBlocking waits on the test thread without idling the looper, so it suits only steps that
     * show no dialog: if one appeared, nobody could answer it.
     */
    private fun make(system: PaymentSystem, product: ProductRequest = request) =
        runBlocking { manager.makePurchase(product, PurchaseParams(system), options) }

    /**
     * Enables billing with SayPay off and lets the platform store pay, so the purchase completes
     * there. The success dialog is left open because nothing waits for it.
     */
    private fun purchased(): PurchasedProduct {
        enable()
        platform.failure = null
        return buy().getCompleted().value as PurchasedProduct
    }

    /**
     * This can be an earlier dialog that is already closed, or null before any dialog was shown,
     * so tests check isShowing where that matters.
     */
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog()

    private fun title() = shadowOf(dialog).title.toString()

    private fun string(id: Int) = activity.getString(id)

    /**
     * Idles after the click so that the resumed coroutine runs to its end.
     */
    private fun answer(button: Int = BUTTON_POSITIVE) {
        dialog.getButton(button).performClick()
        idle()
    }

    @Test
    fun `updatePurchaseFlags sets both flags before the callback`() {
        var seen: Pair<Boolean, Boolean>? = null
        // The callback records the flags at the moment it fires, which proves both were set before
        // it.
        manager.callback = { seen = manager.serviceEnabled to manager.sayPayEnabled }
        call { updatePurchaseFlags(true, true) }
        assertEquals(true to true, seen)
    }

    @Test
    fun `fetchProducts gives the platform store's details`() {
        enable()
        // An unknown id is simply left out of the answer rather than causing an error.
        val requests = listOf(request, ProductRequest("unknown", "inapp"))
        assertEquals(BillingResult(listOf(coins)), call { fetchProducts(requests) })
    }

    @Test
    fun `startPurchase returns the purchased product and shows the success dialog`() {
        val product = purchased()
        // 1.99 EUR in micros is 1,990,000.
        assertEquals(listOf("coins", "inapp", 1_990_000L), listOf(product.id, product.type, product.priceAmountMicros))
        assertEquals(PaymentSystem.Platform, product.paymentSystem)
        assertEquals(string(R.string.sk_payments_purchase_success_title), title())
    }

    @Test
    fun `non-confirmed purchases are listed, and logged in the background`() {
        val product = purchased()
        assertEquals(listOf(product), call { getNonConfirmedProducts() }.value)
        ShadowLog.clear()
        manager.logNonConfirmedPurchases()
        // Matches the data class toString, in the form ProductsResult(value=[...], error=null).
        val logged = { ShadowLog.getLogsForTag("BillingManager").any { it.msg.contains("value=[$product]") } }
        // The logging happens in the background, so the test polls: up to 200 times it sleeps 10
        // ms and idles the looper, about two seconds in all, before it asserts.
        repeat(200) {
            if (!logged()) {
                Thread.sleep(10)
                idle()
            }
        }
        assertTrue(logged())
    }

    @Test
    fun `confirmed purchases are listed`() {
        val product = purchased()
        call { confirmPurchase(product) }
        assertEquals(listOf(product), call { getConfirmedProducts() }.value)
    }

    @Test
    fun `confirmPurchase gives the confirmation`() {
        val product = purchased()
        assertEquals(BillingResult(ConfirmationResult("coins")), call { confirmPurchase(product) })
    }

    @Test
    fun `consumePurchase removes the purchase`() {
        val product = purchased()
        val confirmation = call { confirmPurchase(product) }.value as ConfirmationResult
        call { consumePurchase(product, confirmation) }
        assertEquals(emptyList<PurchasedProduct>(), call { getConfirmedProducts() }.value)
    }

    @Test
    fun `lockedPurchaseStep hands the update to the platform store`() {
        enable()
        val product = PurchasedProduct(
            "gems", "inapp", BigDecimal.ONE, "EUR", PaymentSystem.Platform, "gems", 1_000_000, "EUR", "1 EUR",
        )
        // The pushed purchase is stored as unconfirmed, so it shows up among the non-confirmed
        // products.
        call { lockedPurchaseStep(PurchaseUpdate(listOf(product))) }
        assertEquals(listOf(product), call { getNonConfirmedProducts() }.value)
    }

    @Test
    fun `while billing is off every store call answers ServiceDisabled, but consume still runs`() {
        val product = purchased()
        val confirmation = call { confirmPurchase(product) }.value as ConfirmationResult
        call { updatePurchaseFlags(false, true) }
        val disabled = BillingError(ServiceDisabled, null)
        assertEquals(BillingResult(disabled), call { fetchProducts(listOf(request)) })
        assertEquals(BillingResult(disabled), buy().getCompleted())
        assertEquals(BillingResult(disabled), call { confirmPurchase(product) })
        assertEquals(ProductsResult(null, disabled), call { getNonConfirmedProducts() })
        assertEquals(ProductsResult(null, disabled), call { getConfirmedProducts() })
        // Consume is the only call that still runs while billing is off; it removes the confirmed
        // purchase, which the list shows once billing is back on.
        call { consumePurchase(product, confirmation) }
        enable()
        assertEquals(emptyList<PurchasedProduct>(), call { getConfirmedProducts() }.value)
    }

    @Test
    fun `makePurchase tries SayPay first and falls back to the platform store only on its four errors`() {
        enable(sayPay = true)
        sayPay.failure = null
        // When SayPay pays, an Unspecified request goes to SayPay and the outcome carries SayPay's
        // offer.
        assertEquals(PurchaseOutcome(BillingResult(coins.offer(PaymentSystem.SayPay)), PaymentSystem.SayPay), make(PaymentSystem.Unspecified))
        // After each of these four SayPay errors the platform store is tried; it still answers
        // NotPaid, so the outcome is the platform's NotPaid.
        for (type in listOf(Redirect, ProductNotSupported, ServiceDisabled, SayPayUnavailable)) {
            sayPay.failure = type
            assertEquals(PurchaseOutcome(billingFailure(NotPaid), PaymentSystem.Platform), make(PaymentSystem.Unspecified))
        }
        // Any other SayPay error, such as Interrupted, is returned as it is, with no attempt at
        // the platform store.
        sayPay.failure = Interrupted
        assertEquals(PurchaseOutcome(billingFailure(Interrupted), PaymentSystem.SayPay), make(PaymentSystem.Unspecified))
    }

    @Test
    fun `a SayPay request is refused while SayPay is off and keeps SayPay's answer, a platform one skips SayPay`() {
        enable()
        // The request is refused before any store is tried, so the outcome's system is
        // Unspecified.
        assertEquals(PurchaseOutcome(BillingError(ServiceDisabled, null)), make(PaymentSystem.SayPay))
        enable(sayPay = true)
        // A request that names SayPay does not fall back, not even on Redirect.
        sayPay.failure = Redirect
        assertEquals(PurchaseOutcome(billingFailure(Redirect), PaymentSystem.SayPay), make(PaymentSystem.SayPay))
        sayPay.failure = null
        assertEquals(PurchaseOutcome(billingFailure(NotPaid), PaymentSystem.Platform), make(PaymentSystem.Platform))
        val missing = ProductRequest("missing", "inapp")
        // An id missing from the catalogue fails with an Unknown error before any store is tried.
        assertEquals(PurchaseOutcome(BillingError("Failed to find product")), make(PaymentSystem.Unspecified, missing))
    }

    @Test
    fun `after a failed SayPay attempt the popup offers the platform store and Positive buys there`() {
        enable(sayPay = true)
        platform.failure = null
        // Turns the remote switch on; SayPay still answers NotPaid, and that failure is what
        // brings up the popup.
        manager.remoteConfig.runtime.saypay_fail_popup = "true"
        val purchase = buy()
        assertEquals(string(R.string.sk_payments_purchase_failed_with_offer_title), title())
        // Positive retries at the platform store, which now pays, so a success dialog follows.
        answer(BUTTON_POSITIVE)
        assertEquals(PaymentSystem.Platform, (purchase.getCompleted().value as PurchasedProduct).paymentSystem)
        assertEquals(string(R.string.sk_payments_purchase_success_title), title())
    }

    @Test
    fun `a declined popup returns the SayPay error with no further dialog`() {
        enable(sayPay = true)
        manager.remoteConfig.runtime.saypay_fail_popup = "true"
        val purchase = buy()
        // Negative ends the purchase with SayPay's own NotPaid.
        answer(BUTTON_NEGATIVE)
        assertEquals(billingFailure(NotPaid), purchase.getCompleted())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun `no popup while the remote switch is off, nor for cancel, already owned and pending`() {
        enable(sayPay = true)
        // With the switch off, SayPay's NotPaid brings up the plain failure dialog.
        buy()
        assertEquals(string(R.string.sk_payments_purchase_failed_title), title())
        answer()
        manager.remoteConfig.runtime.saypay_fail_popup = "true"
        for (type in listOf(UserCanceled, ItemAlreadyOwned, Pending)) {
            sayPay.failure = type
            val purchase = buy()
            // These types may show a dialog of their own, but it must not be the offer popup.
            if (dialog.isShowing) {
                assertNotEquals(string(R.string.sk_payments_purchase_failed_with_offer_title), title())
                answer()
            }
            assertEquals(billingFailure(type), purchase.getCompleted())
        }
    }

    @Test
    fun `each failure gets its dialog, cancel and redirect none`() {
        enable()
        // mapOf keeps insertion order, so UserCanceled and Redirect run last, after every earlier
        // dialog has been answered and closed.
        val titles = mapOf(
            Interrupted to R.string.sk_payments_purchase_interrupted_title,
            ItemAlreadyOwned to R.string.sk_payments_purchase_already_bought_title,
            Pending to R.string.sk_payments_purchase_pending_title,
            VerificationFailed to R.string.sk_payments_purchase_verification_failed_title,
            NotPaid to R.string.sk_payments_purchase_failed_title,
            UserCanceled to null,
            Redirect to null,
        )
        for ((type, title) in titles) {
            platform.failure = type
            val purchase = buy()
            // takeIf on isShowing gives null when no dialog is open, and so does a null dialog,
            // which matches a null title.
            assertEquals(title?.let { string(it) }, dialog?.takeIf { it.isShowing }?.let { title() })
            if (title != null) answer()
            assertEquals(billingFailure(type), purchase.getCompleted())
        }
    }

    @Test
    fun `the product's payment system follows the offer's source`() {
        enable(sayPay = true)
        sayPay.failure = null
        // SayPay pays, so the product's paymentSystem comes from the SayPay offer.
        assertEquals(PaymentSystem.SayPay, (buy().getCompleted().value as PurchasedProduct).paymentSystem)
    }
}
