/*
 * A popup screen that offers three choices: take a photo, pick an image, or cancel. Each button
 * either starts an outside activity through startActivityForResult with the stored requestCode, or
 * finishes. When that activity returns RESULT_OK, onActivityResult copies the returned extras and
 * data URI into the intent that started this screen and returns it with setResult before
 * finishing. A touch that no view handles closes the screen, while a tap on the panel only shows a
 * hint toast.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R

class SelectPicPopupActivity : AppCompatActivity(), View.OnClickListener {


    /**
     * 变量声明
     */
    private var layout: LinearLayout? = null

    private var btn_cancel: Button? = null
    private var btn_pick_photo: Button? = null
    private var btn_take_photo: Button? = null

    /**
     * The intent this screen was started with, reused as the result payload so the caller gets
     * back its own extras together with what was picked.
     */
    private var myIntent: Intent? = null
    /**
     * Starts at 0 and is used as the request code for both the camera launch and the gallery
     * launch.
     */
    private var requestCode: Int = 0

    /**
     * 选择图片或拍照
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_pic_popup)


        myIntent = getIntent()

        btn_take_photo = findViewById<Button>(R.id.btn_take_photo)
        btn_pick_photo = findViewById<Button>(R.id.btn_pick_photo)
        btn_cancel = findViewById<Button>(R.id.btn_cancel)

        // 获取布局文件
        layout = findViewById<LinearLayout>(R.id.pop_layout)
        // A clickable panel consumes its own touches, so they never reach onTouchEvent and do not
        // close the popup.
        layout!!.setOnClickListener {
            Toast.makeText(
                applicationContext, "提示：点击窗口外部关闭窗口！",
                Toast.LENGTH_SHORT
            )
                .show()
        }

        // 点击取消按钮,退出该页面
        btn_cancel!!.setOnClickListener(this)
        // 选择图片的监听事件
        btn_pick_photo!!.setOnClickListener(this)
        // 拍照的监听事件
        btn_take_photo!!.setOnClickListener(this)


    }

    /*
     * 当触屏Touch事件时，销毁该Activity
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Activity.onTouchEvent only receives touches that no view handled, such as taps outside
        // the panel.
        finish()
        return true
    }

    // 接收从相册或拍摄完毕回调的数据
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed pick leaves the popup open for another try.
        if (resultCode != Activity.RESULT_OK)
            return
        this@SelectPicPopupActivity.requestCode = requestCode
        // Camera capture can return its result in extras and a gallery pick returns a content URI
        // in data, so both are copied when present.
        if (data!!.extras != null) {
            myIntent!!.putExtras(data.extras!!)
        }
        if (data.data != null)
            myIntent!!.data = data.data// 更改Intent的URI
        // 通知调用其的活动已经返回,并将改变的URI传回去
        setResult(this@SelectPicPopupActivity.requestCode, myIntent!!)
        finish()
    }

    /*
     * 实现三个按钮的监听事件
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_take_photo ->
                //相机拍摄
                try {
                    val openCameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    openCameraIntent.action = MediaStore.ACTION_IMAGE_CAPTURE
                    startActivityForResult(openCameraIntent, requestCode)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            R.id.btn_pick_photo ->
                // 打开动态相册
                try {
                    val intent = Intent()
                    intent.type = "image/*"
                    intent.action = Intent.ACTION_GET_CONTENT
                    startActivityForResult(intent, requestCode)
                } catch (ex: ActivityNotFoundException) {

                }

        //取消按钮
            R.id.btn_cancel -> finish()
        }
    }
}
