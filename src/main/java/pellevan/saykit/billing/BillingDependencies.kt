/*
 * Declares the two store interfaces the billing code calls and the bundle of services it depends
 * on. BillingDependenciesImpl fills that bundle from an activity and two store implementations,
 * and creates every other helper itself. The tracker is handed the same logger the bundle exposes,
 * so tracked errors and direct logs end up in one place.
 */
package pellevan.saykit.billing

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

interface BillingApi

/** The platform store. */
interface PlatformBilling {
    suspend fun fetchNonConfirmedProducts(): ProductsResult
    suspend fun fetchConfirmedProducts(): ProductsResult
    suspend fun fetchAccountId(): String?
    suspend fun fetchProducts(requests: List<ProductRequest>): BillingResult
    suspend fun purchase(request: ProductRequest, params: PurchaseParams, options: PurchaseOptions): BillingResult
    suspend fun handlePurchaseUpdate(update: PurchaseUpdate)
    suspend fun confirmPurchase(product: PurchasedProduct): BillingResult
    suspend fun consumePurchase(product: ConsumableProduct, confirmationResult: ConfirmationResult)
}

/** The SayPay payment service. */
interface SayPayBilling {
    suspend fun purchase(
        product: ProductDetails,
        accountId: String,
        isSayPay: Boolean,
        options: PurchaseOptions,
    ): BillingResult
}

interface BillingDependencies {
    val logger: BillingLogger
    val scope: CoroutineScope
    val dispatchers: BillingDispatchers
    val platformBilling: PlatformBilling
    val sayPayBilling: SayPayBilling
    val billingTracker: BillingTracker
    val remoteConfig: RemoteConfig
    val dialogs: BillingDialogs
}

/** The dependencies the program creates from its activity and the two stores. */
class BillingDependenciesImpl(
    activity: Activity,
    override val platformBilling: PlatformBilling,
    override val sayPayBilling: SayPayBilling,
) : BillingDependencies {
    override val logger = BillingLogger()
    /**
     * MainScope pairs a SupervisorJob with Dispatchers.Main, so coroutines launched here run on
     * the Android main thread, and one failed child does not cancel the others.
     */
    override val scope = MainScope()
    override val dispatchers = BillingDispatchers()
    /**
     * Property initialisers run from top to bottom, so logger must stay above this line or the
     * tracker would receive null.
     */
    override val billingTracker = BillingTracker(logger)
    override val remoteConfig = RemoteConfig()
    override val dialogs = BillingDialogs(activity)
}
