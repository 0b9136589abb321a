/*
 * Names the three servers the SDK can target, each with its base URL; the development one builds
 * its URL from a host address on port 8080.
 */
package environment

sealed class ServerEnvironment(val url: String) {
    data class DevEnvironment(val ip: String = "192.168.1.31") : ServerEnvironment("http://${ip}:8080") {
        override fun toString(): String = "DEV(${url})"
    }

    object StagingEnvironment :
        ServerEnvironment("https://gateway-staging.service.example") {
        override fun toString(): String = "STAGING"
    }

    object ProdEnvironment : ServerEnvironment("https://gateway.service.example") {
        override fun toString(): String = "PROD"
    }
}
