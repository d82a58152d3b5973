// Stand-in for the QQ open SDK's result listener (com.tencent.tauth.IUiListener).
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any)
    fun onError(error: UiError)
    fun onCancel()
}
