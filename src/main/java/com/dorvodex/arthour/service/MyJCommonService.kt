/*
 * Empty subclass of the JPush common service that adds no behaviour of its own.
 */
package com.dorvodex.arthour.service

import cn.jpush.android.service.JCommonService

class MyJCommonService : JCommonService() {
}
