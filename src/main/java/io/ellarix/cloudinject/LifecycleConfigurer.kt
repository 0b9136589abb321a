/*
 * Default setup configurer: registers lifecycle and crash callbacks and changes no settings.
 */
package io.ellarix.cloudinject

object LifecycleConfigurer : (CloudInjectSDK) -> Unit {
    override fun invoke(sdk: CloudInjectSDK) {
        CloudInjectSDK.registerCallbacks()
    }
}
