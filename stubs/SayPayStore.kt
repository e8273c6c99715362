/*
 * Stand-in for the SayPay payment service (no SayPay runs here): it sells the product it is handed.
 * It answers unpaid: a purchase fails with [failure], NotPaid until a test's own call sets it to
 * null (pays) or to another error.
 */
package pellevan.saykit.billing

class SayPayStore : SayPayBilling {
    var failure: BillingErrorType? = BillingErrorType.NotPaid

    override suspend fun purchase(
        product: ProductDetails,
        accountId: String,
        isSayPay: Boolean,
        options: PurchaseOptions,
    ): BillingResult = failure?.let { billingFailure(it) } ?: BillingResult(product.offer(PaymentSystem.SayPay))
}
