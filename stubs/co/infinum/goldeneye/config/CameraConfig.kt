// Stand-in for the GoldenEye camera library's settings of an open camera (co.infinum.goldeneye.config.CameraConfig).
package co.infinum.goldeneye.config

class CameraConfig(val cameraInfo: CameraInfo)
