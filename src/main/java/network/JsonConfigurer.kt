/*
 * Makes encoded JSON pretty-printed and lets decoding accept non-strict JSON input.
 */
package network

import kotlinx.serialization.json.JsonBuilder

object JsonConfigurer : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.prettyPrint = true
        builder.isLenient = true
    }
}
