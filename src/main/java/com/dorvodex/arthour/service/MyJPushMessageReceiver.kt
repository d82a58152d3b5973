/*
 * Empty subclass of the JPush message receiver that inherits every base callback unchanged.
 */
package com.dorvodex.arthour.service

import cn.jpush.android.service.JPushMessageReceiver

class MyJPushMessageReceiver : JPushMessageReceiver() {
}
