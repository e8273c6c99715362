/*
 * Coordinates in-app purchases between the platform store and a SayPay backend, using flags that
 * updatePurchaseFlags sets. startPurchase calls makePurchase, which picks a payment system and
 * runs the purchase, and then handlePurchaseResult. That method may offer a platform retry after a
 * SayPay failure, maps the outcome to a PurchasedProduct and shows a result dialog. Product
 * queries, confirmation, consumption and purchase updates share one Mutex so these platform
 * operations run one at a time; startPurchase and fetchProducts do not take it. Platform calls and
 * logging run on the platform dispatcher.
 */
package pellevan.saykit.billing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pellevan.saykit.R
import pellevan.shared.util.emptyString

/**
 * The constructor argument backs the BillingDependencies delegation and is also kept in the
 * dependencies field.
 */
internal class BillingManager(dependencies: BillingDependenciesImpl) : BillingDependencies by dependencies, BillingApi {
    /**
     * Written only by updatePurchaseFlags. While false, getNonConfirmedProducts,
     * getConfirmedProducts, startPurchase, fetchProducts and confirmPurchase return a
     * ServiceDisabled error without reaching platform billing.
     */
    @JvmField
    var serviceEnabled = false

    @JvmField
    var initialized = false

    @JvmField
    var connected = false

    /**
     * While false, makePurchase rejects requests that ask for SayPay and never calls
     * sayPayBilling.
     */
    @JvmField
    var sayPayEnabled = false

    @JvmField
    val dependencies: BillingDependencies = dependencies

    /**
     * Runs on the platform dispatcher right after both purchase flags are updated; the default
     * does nothing.
     */
    @JvmField
    var callback: () -> Unit = { }

    /**
     * Held by the product queries, confirmPurchase, consumePurchase and lockedPurchaseStep. Mutex
     * is not reentrant, so code that holds it must not call another of these methods.
     */
    @JvmField
    val mutex = Mutex()

    @JvmField
    val stateFlow = MutableStateFlow(false)

    /**
     * Launches without waiting and drops the result here; getNonConfirmedProducts logs the result
     * itself when the service is enabled.
     */
    fun logNonConfirmedPurchases() {
        logger.log("BillingManager", "onNonConfirmedPurchasesFound", null)

        scope.launch(dispatchers.defaultDispatcher) {
            getNonConfirmedProducts()
        }
    }

    /**
     * Both flags are assigned before callback runs, so the callback sees the new values.
     */
    suspend fun updatePurchaseFlags(enabled: Boolean, sayPay: Boolean) {
        withContext(dispatchers.platformDispatcher) {
            serviceEnabled = enabled
            sayPayEnabled = sayPay
            callback()
        }
    }

    /**
     * The receiver supplies only type; id and price come from the offer's details and the store
     * fields come from the offer.
     */
    private fun ProductRequest.toProduct(product: ProductOffer): PurchasedProduct {
        val details = product.details
        val offer = product.offer
        return PurchasedProduct(
            details.id,
            type,
            details.price.amount,
            details.price.currency,
            // the offer's source; an unspecified source maps to the platform store
            when (offer.source) {
                PaymentSystem.Platform -> PaymentSystem.Platform
                PaymentSystem.SayPay -> PaymentSystem.SayPay
                PaymentSystem.Unspecified -> PaymentSystem.Platform
            },
            offer.productId,
            offer.priceAmountMicros,
            offer.priceCurrency,
            offer.localizedPrice,
        )
    }

    /**
     * The enabled check comes before locking, so a disabled service answers at once even while
     * another operation holds the mutex. Returning from inside withLock still releases the lock.
     */
    suspend fun getNonConfirmedProducts(): ProductsResult {
        if (!serviceEnabled) {
            return ProductsResult(null, BillingError(BillingErrorType.ServiceDisabled, null))
        }
        val method = "getNonConfirmedProducts"
        mutex.withLock {
            val result = withContext(dispatchers.platformDispatcher) {
                platformBilling.fetchNonConfirmedProducts()
            }
            withContext(dispatchers.platformDispatcher) {
                logger.log("BillingManager", method, result.toString())
            }
            return result
        }
    }

    suspend fun getConfirmedProducts(): ProductsResult {
        if (!serviceEnabled) {
            return ProductsResult(null, BillingError(BillingErrorType.ServiceDisabled, null))
        }
        val method = "getConfirmedProducts"
        mutex.withLock {
            val result = withContext(dispatchers.platformDispatcher) {
                platformBilling.fetchConfirmedProducts()
            }
            withContext(dispatchers.platformDispatcher) {
                logger.log("BillingManager", method, result.toString())
            }
            return result
        }
    }

    /**
     * Takes no lock. makePurchase and handlePurchaseResult, including any dialogs, both run inside
     * one platform-dispatcher context, and the final result is logged afterwards.
     */
    suspend fun startPurchase(
        request: ProductRequest,
        billingParams: PurchaseParams,
        options: PurchaseOptions,
    ): BillingResult {
        if (!serviceEnabled) {
            return billingFailure(BillingErrorType.ServiceDisabled)
        }
        val method = "purchase"
        val result = withContext(dispatchers.platformDispatcher) {
            handlePurchaseResult(
                request,
                makePurchase(request, billingParams, options),
                billingParams,
                options,
            )
        }
        withContext(dispatchers.platformDispatcher) {
            logger.log("BillingManager", method, result.toString())
        }
        return result
    }

    /**
     * Routing by requested system: Platform skips SayPay and buys from the store. SayPay goes only
     * through SayPay, with no fallback. Any other value tries SayPay when it is enabled and falls
     * back to the store on the error types listed below.
     */
    suspend fun makePurchase(
        request: ProductRequest,
        billingParams: PurchaseParams,
        options: PurchaseOptions,
    ): PurchaseOutcome {
        val method = "makePurchase"
        val stage = "purchase"
        // This early outcome carries only the error and no payment system.
        if (!sayPayEnabled && billingParams.paymentSystem == PaymentSystem.SayPay) {
            val error = BillingError(BillingErrorType.ServiceDisabled, null)
            logger.logError("BillingManager", "makePurchase", "SayPay is disabled")

            billingTracker.trackError(error, "SayPay is disabled", "purchase")
            return PurchaseOutcome(error)
        }
        // Reported as the payment system unless the SayPay branch runs and no fallback follows.
        var paymentSystem = PaymentSystem.Platform
        var result: BillingResult? = null
        if (sayPayEnabled && billingParams.paymentSystem != paymentSystem) {
            // A missing account id is passed to SayPay as an empty string.
            val accountId = platformBilling.fetchAccountId() ?: emptyString
            val fetchedProducts = platformBilling.fetchProducts(listOf(request))
            val fetchedProductsResult = fetchedProducts.value
            // A lookup error is returned as-is, without tracking or logging.
            if (fetchedProductsResult is BillingError) {
                return PurchaseOutcome(fetchedProductsResult)
            }
            // Assumes any non-error value is an iterable of ProductDetails; the request is matched
            // to a product by id.
            @Suppress("UNCHECKED_CAST")
            val product = (fetchedProductsResult as Iterable<ProductDetails>)
                .firstOrNull { it.id == request.id }
            if (product == null) {
                val error = BillingError("Failed to find product")
                logger.log("BillingManager", method, "Failed to find product " + request.id)
                billingTracker.trackError(error, "fetchProducts", stage)
                return PurchaseOutcome(error)
            }
            paymentSystem = PaymentSystem.SayPay
            // True only when the caller asked for SayPay by name; a request with any other system
            // passes false.
            val isSayPay = billingParams.paymentSystem == paymentSystem
            result = sayPayBilling.purchase(product, accountId, isSayPay, options)
        }
        // For example, an Unspecified request that SayPay answers with Redirect ends up as a
        // platform purchase reported as Platform.
        if (billingParams.paymentSystem != PaymentSystem.SayPay) {
            // falls back to the platform store when SayPay was skipped or could not handle the purchase
            val errorType = result?.error?.type
            if (result == null ||
                errorType == BillingErrorType.Redirect ||
                errorType == BillingErrorType.ProductNotSupported ||
                errorType == BillingErrorType.ServiceDisabled ||
                errorType == BillingErrorType.SayPayUnavailable
            ) {
                paymentSystem = PaymentSystem.Platform
                result = platformBilling.purchase(request, billingParams, options)
            }
        }
        // result cannot be null here. A SayPay request reaches this line only after the SayPay
        // branch has set it, and any other request sets it in the fallback when it was still null.
        return PurchaseOutcome(result!!, paymentSystem)
    }

    /**
     * The retry popup appears only after a failed SayPay purchase, with the saypay_fail_popup
     * runtime config on, and for an error that is not UserCanceled, ItemAlreadyOwned or Pending.
     * Choosing the positive option repeats makePurchase with Platform forced. Any other choice
     * marks the fallback as declined.
     */
    suspend fun handlePurchaseResult(
        request: ProductRequest,
        result: PurchaseOutcome,
        billingParams: PurchaseParams,
        options: PurchaseOptions,
    ): BillingResult {
        var fallbackOutcome: PurchaseOutcome? = null
        var fallbackDeclined = false

        if (result.result.value is BillingError &&
            result.paymentSystem == PaymentSystem.SayPay &&
            asBoolean(remoteConfig.runtime.saypay_fail_popup)
        ) {
            val error = result.result.error
            // these error types never offer the platform fallback
            if (error != null &&
                error.type != BillingErrorType.UserCanceled &&
                error.type != BillingErrorType.ItemAlreadyOwned &&
                error.type != BillingErrorType.Pending
            ) {
                billingTracker.trackFailPopupShown(request.id)
                val dialogResult = dialogs.show(
                    R.string.sk_payments_purchase_failed_with_offer_title,
                    R.string.sk_payments_purchase_failed_with_offer_message_gp,
                    R.string.sk_payments_purchase_failed_with_offer_positive,
                    R.string.sk_payments_purchase_failed_with_offer_negative,
                )
                billingTracker.trackFailPopupResult(dialogResult, request.id)
                if (dialogResult != DialogResult.Positive) {
                    fallbackDeclined = true
                } else {
                    fallbackOutcome = makePurchase(
                        request,
                        billingParams.copy(paymentSystem = PaymentSystem.Platform),
                        options,
                    )
                }
            }
        }

        // A retry outcome, when there is one, replaces the original outcome entirely, even if the
        // retry also fails.
        val finalResult = (fallbackOutcome ?: result).result
        val value = finalResult.value
        val mapped = if (value !is BillingError) {
            // Assumes a successful value is a ProductOffer.
            BillingResult(request.toProduct(value as ProductOffer))
        } else {
            BillingResult(value)
        }

        // After a declined fallback, the original error is returned without a second dialog.
        if (!fallbackDeclined) {
            if (mapped.value !is BillingError) {
                dialogs.showMessage(
                    R.string.sk_payments_purchase_success_title,
                    R.string.sk_payments_purchase_success_message,
                    R.string.sk_payments_purchase_success_action,
                )
            } else {
                val title: Int
                val message: Int
                val action: Int
                when (mapped.error?.type) {
                    // Canceled and redirected purchases return without any dialog.
                    BillingErrorType.UserCanceled, BillingErrorType.Redirect -> return mapped
                    BillingErrorType.Interrupted -> {
                        title = R.string.sk_payments_purchase_interrupted_title
                        message = R.string.sk_payments_purchase_interrupted_message
                        action = R.string.sk_payments_purchase_failed_action
                    }
                    BillingErrorType.ItemAlreadyOwned -> {
                        title = R.string.sk_payments_purchase_already_bought_title
                        message = R.string.sk_payments_purchase_already_bought_message
                        action = R.string.sk_payments_purchase_failed_action
                    }
                    // Pending and Deferred share the pending texts; the verification errors below
                    // reuse the pending action label.
                    BillingErrorType.Pending, BillingErrorType.Deferred -> {
                        title = R.string.sk_payments_purchase_pending_title
                        message = R.string.sk_payments_purchase_pending_message
                        action = R.string.sk_payments_purchase_pending_action
                    }
                    BillingErrorType.VerificationFailed, BillingErrorType.VerificationUnavailable -> {
                        title = R.string.sk_payments_purchase_verification_failed_title
                        message = R.string.sk_payments_purchase_verification_failed_message
                        action = R.string.sk_payments_purchase_pending_action
                    }
                    else -> {
                        title = R.string.sk_payments_purchase_failed_title
                        message = R.string.sk_payments_purchase_failed_message
                        action = R.string.sk_payments_purchase_failed_action
                    }
                }
                dialogs.show(title, message, action)
            }
        }
        return mapped
    }

    /**
     * Performs no serviceEnabled check and no logging; it only serializes the update with the
     * other locked operations.
     */
    suspend fun lockedPurchaseStep(result: PurchaseUpdate) {
        mutex.withLock {
            withContext(dispatchers.platformDispatcher) {
                platformBilling.handlePurchaseUpdate(result)
            }
        }
    }

    /**
     * Takes no lock, so it can run while a query or confirmation holds the mutex.
     */
    suspend fun fetchProducts(requests: List<ProductRequest>): BillingResult {
        if (!serviceEnabled) {
            return billingFailure(BillingErrorType.ServiceDisabled)
        }
        val method = "fetchProducts"
        val result = withContext(dispatchers.platformDispatcher) {
            platformBilling.fetchProducts(requests)
        }
        withContext(dispatchers.platformDispatcher) {
            logger.log("BillingManager", method, result.toString())
        }
        return result
    }

    /**
     * Unlike the queries, it logs while still holding the lock, on the same dispatcher switch.
     */
    suspend fun confirmPurchase(product: PurchasedProduct): BillingResult {
        if (!serviceEnabled) {
            return billingFailure(BillingErrorType.ServiceDisabled)
        }
        val method = "confirmPurchase"
        return mutex.withLock {
            withContext(dispatchers.platformDispatcher) {
                val result = platformBilling.confirmPurchase(product)
                logger.log("BillingManager", method, result.toString())
                result
            }
        }
    }

    /**
     * Runs whether or not the service is enabled, returns nothing and logs nothing.
     */
    suspend fun consumePurchase(product: ConsumableProduct, confirmationResult: ConfirmationResult) {
        mutex.withLock {
            withContext(dispatchers.platformDispatcher) {
                platformBilling.consumePurchase(product, confirmationResult)
            }
        }
    }
}
