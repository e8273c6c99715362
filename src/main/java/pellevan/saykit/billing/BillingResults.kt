/*
 * Models billing outcomes: BillingResult wraps either a success value or a BillingError, and
 * callers tell the two apart through error. PurchaseOutcome also records which payment system gave
 * the result. ProductsResult instead keeps the list and the error as two separate nullable fields.
 */
package pellevan.saykit.billing

/** Kinds of billing failure. */
enum class BillingErrorType {
    Unknown,
    ServiceDisabled,
    UserCanceled,
    Redirect,
    ProductNotSupported,
    SayPayUnavailable,
    ServiceUnavailable,
    BillingUnavailable,
    ItemUnavailable,
    DeveloperError,
    NetworkError,
    ServiceTimeout,
    FeatureNotSupported,
    Interrupted,
    ItemAlreadyOwned,
    ItemNotOwned,
    NotPaid,
    VerificationFailed,
    VerificationUnavailable,
    Deferred,
    Pending,
}

data class BillingError(val type: BillingErrorType, val message: String?) {
    constructor(message: String?) : this(BillingErrorType.Unknown, message)
}

/** [value] is a [BillingError] on failure, else the result itself. */
data class BillingResult(val value: Any) {
    /**
     * Because value is Any, a success whose value is itself a BillingError cannot be told apart
     * from a failure.
     */
    val error: BillingError?
        get() = value as? BillingError
}

/**
 * billingFailure(NotPaid) equals BillingResult(BillingError(NotPaid, null)), so real results
 * compare equal to it.
 */
fun billingFailure(type: BillingErrorType) = BillingResult(BillingError(type, null))

data class ProductsResult(val value: List<PurchasedProduct>?, val error: BillingError?)

data class PurchaseOutcome(val result: BillingResult, val paymentSystem: PaymentSystem) {
    /** A failure before any store was tried. */
    constructor(error: BillingError) : this(BillingResult(error), PaymentSystem.Unspecified)
}

data class ConfirmationResult(val id: String)

enum class DialogResult { Positive, Negative, Dismissed }
