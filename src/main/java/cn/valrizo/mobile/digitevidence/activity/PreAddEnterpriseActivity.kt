/*
 * Shows a screen that explains enterprise certificate registration and lets the user get a bundled
 * application form before moving on to registration. Tapping the download button, the link text or
 * the document icon opens a three-option list: preview the form in the QbSdk file reader, share it
 * to WeChat or QQ through a send intent, or email it to an address the user types. Each of these
 * paths first calls AssetsUtils.copyAssetsFile2Phone for the same asset, so every action works on
 * the file placed in the app's files directory. The callbackType and handleJson extras read at
 * start are passed unchanged to AddEnterpriseActivity when the user chooses to register, and this
 * screen then finishes.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.utils.AssetsUtils
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.EmailUtil

import com.tencent.smtt.sdk.QbSdk
import com.xuexiang.xui.widget.dialog.bottomsheet.BottomSheet
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog
import com.xuexiang.xui.widget.dialog.materialdialog.simplelist.MaterialSimpleListAdapter
import com.xuexiang.xui.widget.dialog.materialdialog.simplelist.MaterialSimpleListItem

import java.io.File

class PreAddEnterpriseActivity : AppCompatActivity() {

    /**
     * Opaque string taken from the handleJson extra. It stays empty when the extra is absent and
     * is only forwarded to the registration screen.
     */
    private var handleJson = ""
    /**
     * Taken from the callbackType extra, 0 when absent, and only forwarded to the registration
     * screen.
     */
    private var callbackType = 0
    /**
     * Holds the list dialog most recently shown by openFileSelector. It is null until that method
     * runs and is replaced on each call.
     */
    private var dialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_add_enterprise)

        //对疑问文本颜色处理
        val helpTextView = findViewById<TextView>(R.id.helpText)
        val spStr = helpTextView.text.toString()
        val spannableString = SpannableStringBuilder(spStr)
        val foregroundColorSpan = ForegroundColorSpan(ContextCompat.getColor(this, R.color.bgRed))
        // Colours characters 7 through 18 in red, because the end index is exclusive. The help
        // text must therefore be at least 19 characters long, or setSpan throws.
        spannableString.setSpan(foregroundColorSpan, 7, 19, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        helpTextView.text = spannableString

        val downloadTextView = findViewById<TextView>(R.id.downloadText)
        downloadTextView.setOnClickListener(ClickListener())

        val wordIcon = findViewById<ImageView>(R.id.wordIcon)
        wordIcon.setOnClickListener(ClickListener())

        val btnRegister = findViewById<Button>(R.id.btnRegister)
        btnRegister.setOnClickListener(ClickListener())

        val btnDownload = findViewById<Button>(R.id.btnDownload)
        btnDownload.setOnClickListener(ClickListener())

        // The hasExtra checks keep the field defaults when the screen is started without these
        // extras.
        if (intent.hasExtra("callbackType")) {
            callbackType = intent.getIntExtra("callbackType", 0)
        }

        if (intent.hasExtra("handleJson")) {
            // If the extra key is present, its value must be a non-null string, or the !!
            // assertion throws here.
            handleJson = intent.getStringExtra("handleJson")!!
        }
    }

    /**
     * Builds the option list and shows it in a MaterialDialog. The click callback receives the
     * index in the order the items are added: 0 opens, 1 shares, 2 emails.
     */
    private fun openFileSelector() {
        val fileSelectList = ArrayList<MaterialSimpleListItem>()
        fileSelectList.add(MaterialSimpleListItem.Builder(this)
                .content("在线打开")
                .icon(R.drawable.open)
                .iconPaddingDp(8)
                .build())

        fileSelectList.add(MaterialSimpleListItem.Builder(this)
                .content("分享")
                .icon(R.drawable.share)
                .build())

        fileSelectList.add(MaterialSimpleListItem.Builder(this)
                .content("发送邮箱")
                .icon(R.drawable.email)
                .build())

        val adapter = MaterialSimpleListAdapter(fileSelectList)
                .setOnItemClickListener { dialog, index, item ->
                    when (index) {
                        // Copies the form out of the assets and opens the copy with QbSdk.
                        // initTbsSettings is called before openFileReader so the loader options
                        // are set when the reader starts. The style and local params are passed
                        // through as given.
                        0 -> run {
                            val assetsFileName = "company.docx"
                            val realFileName = "证书业务申请单.docx"
                            AssetsUtils.copyAssetsFile2Phone(this, assetsFileName, realFileName, true)
                            // The path is rebuilt by hand as filesDir plus separator plus
                            // realFileName, for example "<filesDir>/证书业务申请单.docx". This must match
                            // where copyAssetsFile2Phone writes the file.
                            val targetFileName = filesDir.absolutePath + File.separator + realFileName

                            val map = HashMap<String, Any>()
                            map["use_speedy_classloader"] = true
                            map["use_dexloader_service"] = true
                            QbSdk.initTbsSettings(map)
                            val params = HashMap<String, String>()
                            params["style"] = "1"
                            params["local"] = "true"
                            QbSdk.openFileReader(this, targetFileName, params, null)
                        }
                        // Opens a grid bottom sheet with one item per target. Each item carries
                        // its tag from tagList, and the sheet callback uses that tag to pick the
                        // share method.
                        1 -> run {
                            val tagList = intArrayOf(
                                    TAG_SHARE_WECHAT_FRIEND,
                                    TAG_SHARE_QQ)
                            val drawableList = intArrayOf(
                                    R.drawable.wechat,
                                    R.drawable.qq)
                            val titleList = arrayOf("分享到微信", "分享到QQ")

                            val bottomBuilder = BottomSheet.BottomGridSheetBuilder(this)
                            bottomBuilder
                                    .addItem(drawableList[0], titleList[0], tagList[0], 0)
                                    .addItem(drawableList[1], titleList[1], tagList[1], 0)
                                    .setOnSheetItemClickListener { dialog, itemView ->
                                        dialog.dismiss()
                                        // The tag was stored by addItem as one of the Int
                                        // constants from the companion object, so the cast matches
                                        // one of the two when branches.
                                        val tag = itemView.tag as Int
                                        when (tag) {
                                            TAG_SHARE_WECHAT_FRIEND -> shareToWechat()
                                            TAG_SHARE_QQ -> shareToQQ()
                                        }
                                    }.build().show()
                        }
                        2 -> run {
                            // Here dialog is the lambda parameter, the list dialog passed to the
                            // click callback. It is closed before the address prompt opens.
                            dialog!!.dismiss()
                            sendEmail()
                        }
                    }
                }

        // show() both builds and displays the dialog. The returned instance is stored in the
        // field.
        dialog = MaterialDialog.Builder(this)
                .adapter(adapter, null)
                .show()
    }

    /**
     * Copies the form, wraps it in a URI, and sends it with ACTION_SEND limited to the WeChat
     * package.
     */
    private fun shareToWechat() {
        val assetsFileName = "company.docx"
        val realFileName = "证书业务申请单.docx"
        AssetsUtils.copyAssetsFile2Phone(this, assetsFileName, realFileName, true)
        val targetFileName = filesDir.absolutePath + File.separator + realFileName
        val docFile = File(targetFileName)

        var imageUri: Uri?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, "cn.valrizo.mobile.digitevidence.fileprovider", docFile)
        } else {
            imageUri = Uri.fromFile(docFile)
        }

        val shareIntent = Intent("android.intent.action.SEND")
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
        shareIntent.type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

        // The read-grant flag lets the receiving app open the content URI even though it has no
        // access to this app's files directory.
        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT)

        shareIntent.setPackage("com.tencent.mm")
        // resolveActivity returns null when the named package is not installed or accepts no SEND
        // of this MIME type. In that case a toast is shown instead of starting the activity.
        if (shareIntent.resolveActivity(packageManager) != null) {
            startActivity(shareIntent)
        } else {
            Toast.makeText(this@PreAddEnterpriseActivity, "分享处理失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same steps as shareToWechat, except that the intent is limited to the QQ package.
     */
    private fun shareToQQ() {
        val assetsFileName = "company.docx"
        val realFileName = "证书业务申请单.docx"
        AssetsUtils.copyAssetsFile2Phone(this, assetsFileName, realFileName, true)
        val targetFileName = filesDir.absolutePath + File.separator + realFileName
        val docFile = File(targetFileName)

        var imageUri: Uri?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, "cn.valrizo.mobile.digitevidence.fileprovider", docFile)
        } else {
            imageUri = Uri.fromFile(docFile)
        }

        val shareIntent = Intent("android.intent.action.SEND")
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
        shareIntent.type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT)

        shareIntent.setPackage("com.tencent.mobileqq")
        if (shareIntent.resolveActivity(packageManager) != null) {
            startActivity(shareIntent)
        } else {
            Toast.makeText(this@PreAddEnterpriseActivity, "分享处理失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Prompts for an address. The input callback is empty; the text is read only when the positive
     * button is pressed. Passing false as the third input argument keeps the prompt from accepting
     * an empty entry.
     */
    private fun sendEmail() {
        MaterialDialog.Builder(this)
                .iconRes(R.mipmap.icon_tip)
                .title("Email地址")
                .content("")
                .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .input("请输入EMail地址", "", false) { dialog, input -> }
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .negativeColor(ContextCompat.getColor(this, R.color.xui_config_color_red))
                .onPositive { dialog, which ->
                    val edit = dialog.inputEditText
                    // inputEditText is present because input() was configured on this builder.
                    val email = edit!!.text.toString()
                    // The send runs on a background thread, which shows the completion dialog once
                    // the send has returned.
                    sendEmailInThread(email)
                }
                .cancelable(true)
                .show()
    }

    /**
     * Runs the asset copy and the mail send on a new thread, away from the main thread. Any
     * exception from the copy or the send is caught, its stack trace printed, and a failure dialog
     * shown instead of the success one.
     */
    private fun sendEmailInThread(email: String) {
        object : Thread() {
            override fun run() {
                try {
                    val assetsFileName = "company.docx"
                    val realFileName = "证书业务申请单.docx"
                    AssetsUtils.copyAssetsFile2Phone(this@PreAddEnterpriseActivity, assetsFileName, realFileName, true)
                    // Uses the same path rule as the open and share paths, so the attachment is
                    // the file just copied.
                    val targetFileName = filesDir.absolutePath + File.separator + realFileName

                    val attachments = arrayOf(targetFileName)
                    val title = "数字证据证书业务申请单"
                    val content = "尊敬的用户，您好：\n" +
                            "　　感谢您使用数据证据APP,企业证书申请所需要的证书业务申请单已经成功送达，请您查收附件。\n" +
                            "　　请认真填写完整加盖企业公章，并将扫描件上传至平台，以便完成企业证书申请。"
                    // The single-element attachments array sends only the form. The call must
                    // return without throwing for the success dialog to appear.
                    EmailUtil.autoSendFileMail(title, content, email, attachments)
                    DialogUtils.showSimpleDialog("信息", "发送完成", this@PreAddEnterpriseActivity, 1)
                } catch (e: Exception) {
                    e.printStackTrace()
                    DialogUtils.showSimpleDialog("错误", "发送失败", this@PreAddEnterpriseActivity, 0)
                }
            }
        }.start()
    }


    /**
     * One instance is created for each clickable view in onCreate, and all of them dispatch by
     * view id. The three download-related ids share one action.
     */
    inner class ClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            when (v.id) {
                R.id.btnDownload -> openFileSelector()
                R.id.downloadText -> openFileSelector()
                R.id.wordIcon -> openFileSelector()
                // Forwards both extras to the registration screen. finish() then removes this
                // screen, so going back skips it.
                R.id.btnRegister -> {
                    val intent = Intent(this@PreAddEnterpriseActivity, AddEnterpriseActivity().javaClass)
                    intent.putExtra("callbackType", callbackType)
                    intent.putExtra("handleJson", handleJson)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /**
     * The two tag values must stay distinct, because the bottom-sheet callback matches on them to
     * choose the share target.
     */
    companion object {
        /** 微信好友分享标识  */
        private val TAG_SHARE_WECHAT_FRIEND = 0
        /** QQ好友分享标识  */
        private val TAG_SHARE_QQ = 1
    }
}
