package cn.valrizo.mobile.digitevidence.tencent

import android.content.Context
import android.widget.Toast

import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

/**
 * Result listener of QQ SDK calls (share): tells the user how the call ended.
 */
class BaseUIListener(private val context: Context) : IUiListener {

    override fun onComplete(response: Any?) {
        Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show()
    }

    override fun onError(error: UiError?) {
        Toast.makeText(context, "分享失败：" + (error?.errorMessage ?: ""), Toast.LENGTH_SHORT).show()
    }

    override fun onCancel() {
        Toast.makeText(context, "分享已取消", Toast.LENGTH_SHORT).show()
    }

    override fun onWarning(code: Int) {
    }
}
