// Stand-in for the GoldenEye camera library's settings of an open camera (co.taltevio.goldeneye.config.CameraConfig).
package co.taltevio.goldeneye.config

class CameraConfig(val cameraInfo: CameraInfo)
