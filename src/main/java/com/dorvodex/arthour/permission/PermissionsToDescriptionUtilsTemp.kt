/*
 * Maps an Android permission name to a Chinese sentence that tells the user what the app uses the
 * permission for. Any name not listed gets a generic sentence.
 */
package com.dorvodex.arthour.permission

import android.Manifest
import android.annotation.SuppressLint

class PermissionsToDescriptionUtilsTemp {

    companion object {
        /**
         * Suppresses the API-level lint check because the READ_MEDIA_* constants come from Android
         * 13. They are compile-time string constants, so matching them calls no newer API at run
         * time.
         */
        @SuppressLint("NewApi")
        fun permissionsToDescription(permissionName: String): String {
            // Some permissions share one text: image and video reads, both calendar permissions,
            // and both external-storage permissions.
            return when (permissionName) {
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO -> "用于选择图片、视频来修改头像、照片墙等"
                Manifest.permission.CAMERA -> "用于拍照、录制视频来修改头像/创建房间和照片墙"
                Manifest.permission.RECORD_AUDIO -> "用于录音上传介绍/上麦说话功能"
                Manifest.permission.READ_MEDIA_AUDIO -> "用于选择录音上传介绍/上麦说话功能"
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR -> "用于签到提醒和预约视频提醒"
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> "用于APP写入/下载/保存图片/保存分享海报到相册/读取图片、文件等信息"
                Manifest.permission.SYSTEM_ALERT_WINDOW -> "用于房间最小化，切换到后台后快速返回房间"
                Manifest.permission.CALL_PHONE -> "用于联系电话客服业务"
                Manifest.permission.READ_EXTERNAL_STORAGE -> "用于APP写入/下载/保存图片/保存分享海报到相册/读取图片、文件等信息"
                else -> "用于 xxx 业务"
            }
        }
    }
}
