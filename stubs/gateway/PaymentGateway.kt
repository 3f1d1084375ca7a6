// Stand-in for the payment gateway, a billing service that is not rebuilt: it takes no money and
// answers unpaid. Only a test's own call may set it to paid.
package gateway

object PaymentGateway {
    var paid = false

    fun pay(userID: Long, amount: Double, transactionID: String): Boolean = paid
}
