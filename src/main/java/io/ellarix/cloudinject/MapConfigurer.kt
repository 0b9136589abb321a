/*
 * Configurer that applies settings from a string map, then registers the SDK callbacks.
 */
package io.ellarix.cloudinject

import environment.ServerEnvironment

class MapConfigurer(private val args : Map<String, String>) : (CloudInjectSDK) -> Unit {
    override fun invoke(sdk: CloudInjectSDK) {
        // Unknown keys are ignored. If several environment keys are present, the last one iterated
        // wins. A non-numeric "r" value throws NumberFormatException.
        for ((key, value) in args) {
            when (key) {
                "l" -> sdk.setEnvironment(ServerEnvironment.DevEnvironment(value))
                "s" -> sdk.setEnvironment(ServerEnvironment.StagingEnvironment)
                "p" -> sdk.setEnvironment(ServerEnvironment.ProdEnvironment)
                "r" -> sdk.setSessionTimeout(value.toLong())
                "ls" -> sdk.enable()
            }
        }
        sdk.registerCallbacks()
    }
}
