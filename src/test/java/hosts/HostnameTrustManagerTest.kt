/*
 * Builds a throwaway certificate authority and leaf certificates with the JDK's keytool in a
 * temporary directory. It then makes that authority the JVM's only trust anchor and checks which
 * chains HostnameTrustManager.checkServerTrusted accepts. makeCertificates runs once before the
 * tests, and all keys share keys.p12. Exactly one chain passes: a leaf signed by the test
 * authority whose common name is the first entry of HostsKt.hosts.
 */
package hosts

import java.io.File
import java.nio.file.Files
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test

class HostnameTrustManagerTest {
    companion object {
        private val dir: File = Files.createTempDirectory("certs").toFile()

        private fun keytool(vararg args: String, input: ByteArray? = null): ByteArray {
            // Every keystore uses the same store password, and relative file names such as
            // keys.p12 resolve inside dir. A nonzero exit fails the setup with keytool's error
            // text.
            val process = ProcessBuilder(listOf("keytool", "-storepass", "secret") + args).directory(dir).start()
            // Closing stdin after writing marks the end of input, for example for the certificate
            // request that -gencert reads.
            input?.let { process.outputStream.use { out -> out.write(it) } }
            // Stdout is read to its end before waiting for exit, so that a long PEM output cannot
            // stall keytool on a full pipe.
            val output = process.inputStream.readBytes()
            check(process.waitFor() == 0) { "keytool ${args.toList()}: ${process.errorStream.reader().readText()}" }
            return output
        }

        /**
         * Adds an RSA key pair under alias with a self-signed certificate for CN=name. Extra
         * arguments, such as an extension, pass straight through to keytool.
         */
        private fun key(alias: String, name: String, vararg extensions: String) =
            keytool("-genkeypair", "-keyalg", "RSA", "-alias", alias, "-dname", "CN=$name", "-keystore", "keys.p12", *extensions)

        /** The certificate of [alias], signed by the test CA. */
        private fun signed(alias: String) = certificate(
            keytool("-gencert", "-alias", "ca", "-keystore", "keys.p12", "-rfc",
                input = keytool("-certreq", "-alias", alias, "-keystore", "keys.p12")))

        private fun certificate(pem: ByteArray) =
            CertificateFactory.getInstance("X.509").generateCertificate(pem.inputStream()) as X509Certificate

        lateinit var known: X509Certificate
        lateinit var unknown: X509Certificate
        lateinit var selfSigned: X509Certificate

        /** The platform trusts only a test CA, handed in through the JVM's trust-store setting. */
        @BeforeClass @JvmStatic
        fun makeCertificates() {
            // bc:c gives the authority's certificate a critical basic-constraints extension with
            // ca:true, so it can issue the leaves below.
            key("ca", "Test CA", "-ext", "bc:c")
            keytool("-exportcert", "-alias", "ca", "-keystore", "keys.p12", "-file", "ca.cer")
            // Only the authority's certificate goes into trust.p12, so a leaf is trusted only
            // through its signature.
            keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.cer", "-keystore", "trust.p12")
            // The known leaf names the first listed host. The unknown leaf names other.example,
            // which the tests expect to be refused.
            key("known", HostsKt.hosts.first())
            key("unknown", "other.example")
            known = signed("known")
            unknown = signed("unknown")
            // This is the known key's own certificate as genkeypair made it: same name, but not
            // issued by the authority, so only trust separates it from known.
            selfSigned = certificate(keytool("-exportcert", "-rfc", "-alias", "known", "-keystore", "keys.p12"))
            System.setProperty("javax.net.ssl.trustStore", File(dir, "trust.p12").path)
            System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        }
    }

    @Test
    fun aTrustedChainWhoseLeafNamesAKnownHostIsAccepted() {
        // The test passes when no exception is thrown. The chain holds just the leaf, without the
        // authority's certificate.
        HostnameTrustManager.checkServerTrusted(arrayOf(known), "RSA")
    }

    @Test
    fun aChainIsRefusedWhenEmptyWithoutAuthTypeUntrustedOrForAnUnknownHost() {
        // Each case changes one thing from the accepted call: an empty chain, an empty authType, a
        // leaf the authority did not sign, and a leaf naming another host.
        assertThrows(CertificateException::class.java) { HostnameTrustManager.checkServerTrusted(arrayOf(), "RSA") }
        assertThrows(CertificateException::class.java) { HostnameTrustManager.checkServerTrusted(arrayOf(known), "") }
        assertThrows(CertificateException::class.java) { HostnameTrustManager.checkServerTrusted(arrayOf(selfSigned), "RSA") }
        assertThrows(CertificateException::class.java) { HostnameTrustManager.checkServerTrusted(arrayOf(unknown), "RSA") }
    }
}
