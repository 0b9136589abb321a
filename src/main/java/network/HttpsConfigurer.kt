/*
 * Sets the client's TLS trust manager to HostnameTrustManager, which then decides which server
 * certificates are accepted.
 */
package network

import hosts.HostnameTrustManager
import io.ktor.network.tls.TLSConfigBuilder

object HttpsConfigurer : (TLSConfigBuilder) -> Unit {
    override fun invoke(config: TLSConfigBuilder) {
        config.trustManager = HostnameTrustManager
    }
}
