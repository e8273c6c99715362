/*
 * Defines the plain values passed between callers and stores: requests and their parameters,
 * catalogue details with a price, a store's offer, and the purchase record that copies fields from
 * both. As data classes they compare by value, and the tests rely on this when they assert whole
 * results.
 */
package pellevan.saykit.billing

import java.math.BigDecimal

/** [Unspecified] is a request that names neither store. */
enum class PaymentSystem { Platform, SayPay, Unspecified }

data class ProductRequest(val id: String, val type: String)

data class PurchaseParams(val paymentSystem: PaymentSystem)

data class PurchaseOptions(val athenaAppId: String)

data class Price(val amount: BigDecimal, val currency: String)

data class ProductDetails(val id: String, val price: Price)

/**
 * As the tests build it, a price of 1.99 EUR gives a priceAmountMicros of 1,990,000.
 */
data class Offer(
    val source: PaymentSystem,
    val productId: String,
    val priceAmountMicros: Long,
    val priceCurrency: String,
    val localizedPrice: String,
)

data class ProductOffer(val details: ProductDetails, val offer: Offer)

data class PurchasedProduct(
    val id: String,
    val type: String,
    val amount: BigDecimal,
    val currency: String,
    val paymentSystem: PaymentSystem,
    val productId: String,
    val priceAmountMicros: Long,
    val priceCurrency: String,
    val localizedPrice: String,
)

/**
 * A consumable has the same type as any other purchase, so the alias adds no checks.
 */
typealias ConsumableProduct = PurchasedProduct

/** What the platform store pushes when purchases change. */
data class PurchaseUpdate(val purchases: List<PurchasedProduct>)
