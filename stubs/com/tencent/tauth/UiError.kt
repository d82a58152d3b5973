// Stand-in for the QQ open SDK's error report (com.tencent.tauth.UiError).
package com.tencent.tauth

class UiError(val errorCode: Int, val errorMessage: String)
