// Stand-in for the Baidu OCR client's access token (com.baidu.ocr.sdk.model.AccessToken).
package com.baidu.ocr.sdk.model

class AccessToken(val accessToken: String)
