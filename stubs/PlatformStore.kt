/*
 * Stand-in for the platform store (no store runs here): an in-memory store that sells the
 * catalogue it is given and keeps the purchases it made. It answers unpaid: a purchase fails with
 * [failure], NotPaid until a test's own call sets it to null (pays) or to another error.
 */
package pellevan.saykit.billing

class PlatformStore(private val catalogue: List<ProductDetails>) : PlatformBilling {
    var failure: BillingErrorType? = BillingErrorType.NotPaid
    var accountId: String? = null

    /** The purchases by product id, with whether each is confirmed. */
    private val purchases = linkedMapOf<String, Pair<PurchasedProduct, Boolean>>()

    private fun purchased(confirmed: Boolean) =
        ProductsResult(purchases.values.filter { it.second == confirmed }.map { it.first }, null)

    override suspend fun fetchNonConfirmedProducts() = purchased(false)

    override suspend fun fetchConfirmedProducts() = purchased(true)

    override suspend fun fetchAccountId() = accountId

    override suspend fun fetchProducts(requests: List<ProductRequest>) =
        BillingResult(catalogue.filter { product -> requests.any { it.id == product.id } })

    override suspend fun purchase(request: ProductRequest, params: PurchaseParams, options: PurchaseOptions): BillingResult {
        val product = catalogue.firstOrNull { it.id == request.id }
            ?: return billingFailure(BillingErrorType.ItemUnavailable)
        if (request.id in purchases) return billingFailure(BillingErrorType.ItemAlreadyOwned)
        failure?.let { return billingFailure(it) }
        val offer = product.offer(PaymentSystem.Platform)
        purchases[request.id] = PurchasedProduct(
            product.id, request.type, product.price.amount, product.price.currency, PaymentSystem.Platform,
            offer.offer.productId, offer.offer.priceAmountMicros, offer.offer.priceCurrency, offer.offer.localizedPrice,
        ) to false
        return BillingResult(offer)
    }

    override suspend fun handlePurchaseUpdate(update: PurchaseUpdate) {
        update.purchases.forEach { purchases[it.id] = it to false }
    }

    override suspend fun confirmPurchase(product: PurchasedProduct): BillingResult {
        val purchase = purchases[product.id] ?: return billingFailure(BillingErrorType.ItemNotOwned)
        purchases[product.id] = purchase.first to true
        return BillingResult(ConfirmationResult(product.id))
    }

    override suspend fun consumePurchase(product: ConsumableProduct, confirmationResult: ConfirmationResult) {
        if (confirmationResult.id == product.id && purchases[product.id]?.second == true) purchases.remove(product.id)
    }
}

/** The offer a store makes for [this] product when it sells it through [source]. */
fun ProductDetails.offer(source: PaymentSystem) = ProductOffer(
    this,
    Offer(source, id, price.amount.movePointRight(6).toLong(), price.currency, "${price.amount} ${price.currency}"),
)
