// Stand-in for the GoldenEye camera library's description of one camera (co.infinum.goldeneye.config.CameraInfo).
package co.infinum.goldeneye.config

class CameraInfo(val id: String, val facing: Facing) {
    enum class Facing { BACK, FRONT }
}
