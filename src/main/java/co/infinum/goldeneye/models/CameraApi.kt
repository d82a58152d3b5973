package co.infinum.goldeneye.models

/**
 * Describes which API version will be used to open the camera.
 */
enum class CameraApi {

    VERSION_1,
    /**
     * Adding an entry breaks any exhaustive when expression over this enum.
     */
    VERSION_2
}
