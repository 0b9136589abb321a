/*
 * Applies HttpsConfigurer to the CIO engine's TLS settings.
 */
package network

import io.ktor.client.engine.cio.CIOEngineConfig

object EngineConfigurer : (CIOEngineConfig) -> Unit {
    override fun invoke(config: CIOEngineConfig) {
        config.https(HttpsConfigurer)
    }
}
