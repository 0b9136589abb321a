/*
 * Validates server certificate chains in two stages. First the platform's default trust manager
 * checks the chain against the system CAs. Then the leaf certificate's subject name must contain
 * one of the entries in hosts.
 */
package hosts

import hosts.HostsKt.hosts
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object HostnameTrustManager : X509TrustManager {

    // Platform trust manager, validates the chain against the system CAs.
    private val systemTrustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // A null chain becomes an empty array, so the single check below rejects both null and
        // empty input.
        val trusted = (chain ?: arrayOf<X509Certificate>())
        if (trusted.isEmpty() || authType.isNullOrEmpty()) {
            throw CertificateException("Server certificate chain or auth type is missing")
        }
        systemTrustManager.checkServerTrusted(trusted, authType)
        // Index 0 is the leaf certificate. This name test runs only after the system check has
        // returned without throwing, so it can only reject chains the platform already accepted.
        val certificate = trusted[0]
        if(hosts.none { certificate.subjectX500Principal.name.contains(it) })
            throw CertificateException("Hostname is unknown - ${certificate.subjectX500Principal.name}")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate>  = emptyArray()
}
