/*
 * Registers kotlinx JSON with Ktor content negotiation, using JsonConfigurer's settings, so that
 * request and response bodies convert to and from JSON.
 */
package network

import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

object ContentNegotiationConfigurer : (ContentNegotiation.Config) -> Unit {
    override fun invoke(config: ContentNegotiation.Config) {
        config.json(Json(builderAction = JsonConfigurer))
    }
}
