/*
 * Describes an item with price and data fields; both formatted properties recompute their strings
 * on each read.
 */
package im.qilin.vpn.dto

data class Product(
    val id: String,
    val name: String,
    val data: Int,
    val price: Int,
    val description: String? = null
) {
    val formattedPrice: String get() = "${price}元"
    val formattedDataAmount: String get() = "$name"
}
