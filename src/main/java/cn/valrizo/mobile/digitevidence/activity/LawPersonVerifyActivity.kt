/*
 * Shows a verification screen with a generated QR code image and a digits-only phone field, and
 * offers three share actions (the send button, the WeChat icon and the QQ icon) that each open a
 * one-button notice dialog. When that dialog's callback fires, the screen moves on according to
 * callbackType, which comes from the launching intent. With 0 it opens MainActivity on page "1",
 * and with 1 it opens QrcodeActivity and passes handleJson back. Both fields are filled in
 * onCreate before any click can happen, and each route calls finish() so this screen leaves the
 * back stack.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.MainActivity
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.QRCodeUtil

class LawPersonVerifyActivity : AppCompatActivity() {
    /**
     * Routing selector for the dialog callbacks. It stays 0 (back to MainActivity) unless the
     * intent supplies a value. Any value other than 0 or 1 matches no branch, so the callback then
     * neither navigates nor dismisses the dialog.
     */
    private var callbackType = 0
    /**
     * Payload passed unchanged to QrcodeActivity in route 1. It stays empty when the intent lacks
     * the extra.
     */
    private var handleJson = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_law_person_verify)

        val mImageView = findViewById<ImageView>(R.id.qrcodeImage)
        // Encodes a fixed string as a 480x480 bitmap, so the image depends on no intent extra or
        // user input.
        val mBitmap = QRCodeUtil.createQRCodeBitmap("https://www.baidu.com", 480, 480)
        mImageView.setImageBitmap(mBitmap)

        val txtPhone = findViewById<EditText>(R.id.txtPhone)
        // Limits the soft keyboard to digits.
        txtPhone.inputType = InputType.TYPE_CLASS_NUMBER

        val btnSend = findViewById<Button>(R.id.btnSend)
        // Each view gets its own ClickListener instance, which is harmless because the listener
        // keeps no state and only switches on the clicked view's id.
        btnSend.setOnClickListener(ClickListener())

        val weChatImage = findViewById<ImageView>(R.id.weChatImage)
        weChatImage.setOnClickListener(ClickListener())

        val qqImage = findViewById<ImageView>(R.id.qqImage)
        qqImage.setOnClickListener(ClickListener())

        // The hasExtra guard keeps the default 0 when the caller sends nothing.
        if (intent.hasExtra("callbackType")) {
            callbackType = intent.getIntExtra("callbackType", callbackType)
        }

        if (intent.hasExtra("handleJson")) {
            // The non-null assertion throws if the extra is present but holds a null String.
            handleJson = intent.getStringExtra("handleJson")!!
        }
    }

    /**
     * All three branches show the same kind of dialog with different text, and they share
     * identical callbackType routing.
     */
    inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.btnSend -> {
                    // Navigation happens only after the user acts on the dialog, not on the click
                    // itself.
                    DialogUtils.showCallbackSimpleDialog(
                        "提示",
                        "通过短信转发测试完成，暂未对接",
                        this@LawPersonVerifyActivity,
                        1
                    ) { dialog, _ ->
                        when(callbackType){
                            0-> {
                                // Route 0 returns to MainActivity with isFirst false and showPage
                                // "1". The dialog is dismissed before finish() so its window is
                                // not left attached to a finishing activity.
                                val intent = Intent(this@LawPersonVerifyActivity, MainActivity().javaClass)
                                intent.putExtra("isFirst", false)
                                intent.putExtra("showPage", "1")
                                startActivity(intent)
                                dialog.dismiss()
                                finish()
                            }
                            1-> {
                                // Route 1 forwards handleJson unchanged to QrcodeActivity.
                                val intent = Intent(this@LawPersonVerifyActivity, QrcodeActivity().javaClass)
                                intent.putExtra("handleJson", handleJson)
                                startActivity(intent)
                                dialog.dismiss()
                                finish()
                            }
                        }

                    }
                }
                R.id.weChatImage -> {
                    // Same routing as the send button branch; only the message text differs.
                    DialogUtils.showCallbackSimpleDialog(
                        "提示",
                        "通过转发微信测试完成，暂未对接",
                        this@LawPersonVerifyActivity,
                        1
                    ) { dialog, _ ->
                        when(callbackType){
                            0-> {
                                val intent = Intent(this@LawPersonVerifyActivity, MainActivity().javaClass)
                                intent.putExtra("isFirst", false)
                                intent.putExtra("showPage", "1")
                                startActivity(intent)
                                dialog.dismiss()
                                finish()
                            }
                            1-> {
                                val intent = Intent(this@LawPersonVerifyActivity, QrcodeActivity().javaClass)
                                intent.putExtra("handleJson", handleJson)
                                startActivity(intent)
                                dialog.dismiss()
                                finish()
                            }
                        }
                    }
                }

                R.id.qqImage -> {
                    // Same routing as the other two branches; only the message text differs.
                    DialogUtils.showCallbackSimpleDialog(
                        "提示",
                        "通过转发QQ测试完成，暂未对接",
                        this@LawPersonVerifyActivity,
                        1
                    ) { dialog, _ ->
                        when(callbackType){
                            0-> {
                                val intent = Intent(this@LawPersonVerifyActivity, MainActivity().javaClass)
                                intent.putExtra("isFirst", false)
                                intent.putExtra("showPage", "1")
                                startActivity(intent)
                                dialog.dismiss()
                                finish()
                            }
                            1-> {
                                val intent = Intent(this@LawPersonVerifyActivity, QrcodeActivity().javaClass)
                                intent.putExtra("handleJson", handleJson)
                                startActivity(intent)
                                dialog.dismiss()
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }

}
