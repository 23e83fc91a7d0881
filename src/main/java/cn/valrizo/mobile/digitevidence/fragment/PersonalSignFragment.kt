/*
 * Shows the signed-in user's handwritten signature image and lets the user replace it. Each time
 * the fragment resumes, it reloads userId from the login preferences and calls getUser, which
 * shows a loading dialog and posts the user request on a worker thread. The worker reports through
 * myHandler: code 22 carries the data object, whose handSign file name Glide loads into the
 * activity's personSign view, and -1 carries an error text. The change button opens HandWriter
 * with the stored identity fields; returning from it resumes the fragment and so refreshes the
 * image.
 */
package cn.valrizo.mobile.digitevidence.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.activity.HandWriter
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.xuexiang.xui.utils.WidgetUtils
import com.xuexiang.xui.widget.dialog.LoadingDialog
import com.xuexiang.xui.widget.dialog.materialdialog.DialogAction
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog
import kotlin.jvm.JvmStatic
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"

private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [PersonalSignFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PersonalSignFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Refreshed in onResume before getUser reads it, and passed to HandWriter when the button is
     * tapped.
     */
    private var userId: String = "";
    /**
     * At most one loading dialog is kept: getUser dismisses the previous one before creating the
     * next, and onDestroyView dismisses the last.
     */
    var mLoadingDialog: LoadingDialog? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * Because the reload happens in onResume rather than onCreateView, the signature is fetched
     * again after returning from HandWriter.
     */
    override fun onResume() {
        super.onResume()
        val sp: SharedPreferences = requireActivity().getSharedPreferences("login", AppCompatActivity.MODE_PRIVATE)
        userId = sp.getString("userId", "").toString();
        getUser();
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_personal_sign, container, false)


        val btnChangeHandSign: Button = view.findViewById(R.id.btnChangeHandSign)
        btnChangeHandSign.setOnClickListener(ClickListener())

        return view;
    }

    /**
     * Dismissing here keeps the dialog from outliving the view it was shown over.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mLoadingDialog?.dismiss()
    }

    /**
     * Handles only btnChangeHandSign; a tap on any other id does nothing.
     */
    inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v!!.id) {
                R.id.btnChangeHandSign -> {
                    val intent: Intent = Intent(v!!.context, HandWriter::class.java)
                    // The extras are read from the login preferences at tap time, with
                    // empty-string defaults for missing keys.
                    intent.putExtra("callbackType", 2)
                    intent.putExtra("userId", userId)
                    val sp = requireActivity().getSharedPreferences("login", AppCompatActivity.MODE_PRIVATE)
                    intent.putExtra("mobile", sp.getString("userName", ""))
                    intent.putExtra("trueName", sp.getString("trueName", ""))
                    intent.putExtra("identifiedNumber", sp.getString("identifiedNumber", ""))
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Bound to the Looper of the thread that constructs the fragment. When that is the main
     * thread, the worker's messages are handled where views can be touched, and the isAdded check
     * drops any that arrive after detachment.
     */
    @SuppressLint("HandlerLeak")
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (!isAdded) return
            when (msg.what) {
                22 -> {
                    // obj is the data object's JSON text, produced by getString on a nested object
                    // in getUser, so it is parsed again here.
                    val resdata: JSONObject = JSONObject(msg.obj.toString())
                    val handSignImage: String = resdata.getString("handSign");
                    if (!TextUtils.isEmpty(handSignImage)) {
                        // The image view is looked up through the activity, so personSign must be
                        // in the activity's current view hierarchy. The request is skipped when
                        // handSign is empty. A changed signature is uploaded under the same name, so
                        // the image is fetched afresh instead of from Glide's caches.
                        Glide.with(requireContext()).load("https://evidence-server.example:8443/evidence//uploads/user/${handSignImage}")
                            .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(requireActivity().findViewById<ImageView>(R.id.personSign))
                    }
                    // The dialog is hidden once the image request has started, not once it
                    // finishes, because Glide loads asynchronously.
                    mLoadingDialog!!.hide()
                }
                -1 -> {
                    // The loading dialog stays up until the error dialog's callback hides it.
                    DialogUtils.showCallbackSimpleDialog("错误", msg.obj.toString(), context!!, 0) { dialog: MaterialDialog, _: DialogAction ->
                        dialog.dismiss()
                        mLoadingDialog!!.hide()
                    }
                }
            }
        }
    }

    /**
     * Runs from onResume, so each resume sends one POST and shows a fresh loading dialog.
     */
    private fun getUser() {

        var params: HashMap<String, String> = HashMap()
        params["id"] = userId;

        var headers: HashMap<String, String> = HashMap()
        headers["appId"] = requireContext().getString(R.string.appId)
        headers["appSecret"] = requireContext().getString(R.string.appSecret)

        mLoadingDialog?.dismiss()
        mLoadingDialog = WidgetUtils.getLoadingDialog(requireContext())
                .setIconScale(0.4f)
                .setLoadingSpeed(8)
                .setLoadingIcon(R.drawable.logo);
        mLoadingDialog!!.setTitle("正在加载...")
        mLoadingDialog!!.show()

        var thread: Thread = Thread {
            try {
                val returnContent = HttpUtils.sendPostMessage("https://evidence-server.example:8443/evidence//api/account/getUser", params, "UTF-8", headers)
                // A false result flag sends the server's message as -1; parse failures and network
                // errors reach the catch and also send the exception text as -1.
                JSONObject(returnContent).let {
                    if (it.getBoolean("result")) {
                        val message = Message()
                        message.what = 22
                        message.obj = it.getString("data")
                        myHandler.sendMessage(message)
                    } else {
                        val message = Message()
                        message.what = -1
                        message.obj = it.getString("message")
                        myHandler.sendMessage(message)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                val message = Message()
                message.what = -1
                message.obj = e.toString()
                myHandler.sendMessage(message)
            }
        }
        thread.start()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment PersonalSign.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                PersonalSignFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
