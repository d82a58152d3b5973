// Stand-in for the GoldenEye camera library's open callback (co.infinum.goldeneye.InitCallback).
package co.infinum.goldeneye

import co.infinum.goldeneye.config.CameraConfig

interface InitCallback {
    /** The camera is open and its preview runs. */
    fun onReady(config: CameraConfig) {}

    fun onError(t: Throwable)
}
