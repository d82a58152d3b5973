// Stand-in for the GoldenEye camera library's open callback (co.taltevio.goldeneye.InitCallback).
package co.taltevio.goldeneye

import co.taltevio.goldeneye.config.CameraConfig

interface InitCallback {
    /** The camera is open and its preview runs. */
    fun onReady(config: CameraConfig) {}

    fun onError(t: Throwable)
}
