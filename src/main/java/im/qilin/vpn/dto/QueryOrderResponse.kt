/*
 * Pairs a numeric code and message with one Order, which the type requires to be non-null.
 */
package im.qilin.vpn.dto

data class QueryOrderResponse(
    val code: Int,
    val msg: String,
    val order: Order
)
