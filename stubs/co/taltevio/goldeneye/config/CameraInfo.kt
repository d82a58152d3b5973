// Stand-in for the GoldenEye camera library's description of one camera (co.taltevio.goldeneye.config.CameraInfo).
package co.taltevio.goldeneye.config

class CameraInfo(val id: String, val facing: Facing) {
    enum class Facing { BACK, FRONT }
}
