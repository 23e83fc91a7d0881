/*
 * Binds CertModel entries to cert_item rows, recycling rows through a CertItemHolder stored in
 * each view's tag. For each row, getView looks up a certificate with CertUtils.getCert. Whether
 * one is found, together with the entry's userType and certType, decides the labels, the validity
 * range and whether the download button shows. Download clicks go to the registered
 * InnerItemOnClickListener, and the button's tag holds its row position.
 */
package cn.valrizo.mobile.digitevidence.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.model.CertModel
import cn.valrizo.mobile.digitevidence.utils.CertUtils

import com.xuexiang.xui.widget.imageview.IconImageView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import org.apache.commons.lang3.time.DateUtils

class CertItemAdapter(var context: Context, var dataList: ArrayList<CertModel>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val certItemHolder: CertItemHolder
        val view: View
        // The subject is built from the entry, so unitName "Acme" and unitCode "X1" give
        // "CN=Acme,T=X1,C=CN"; a null result means no certificate was found.
        val cert = CertUtils.getCert(context, "CN=" + dataList[position].unitName + ",T=" + dataList[position].unitCode + ",C=CN", dataList[position].unitId)

        if (convertView == null) {
            certItemHolder = CertItemHolder()
            view = LayoutInflater.from(context).inflate(R.layout.cert_item, null)

            certItemHolder.imageId = view.findViewById(R.id.certIcon)
            certItemHolder.unitNameView = view.findViewById(R.id.unitName)
            certItemHolder.unitCodeView = view.findViewById(R.id.unitCode)
            certItemHolder.unitPersonView = view.findViewById(R.id.unitPerson)
            certItemHolder.dateView = view.findViewById(R.id.unitDate)
            certItemHolder.downloadCert = view.findViewById(R.id.btnDownloadCert)
            // The download button shows only when the lookup found nothing and userType is 0.
            if (cert == null && dataList[position].userType == 0) {
                certItemHolder.downloadCert.visibility = Button.VISIBLE
            } else {
                certItemHolder.downloadCert.visibility = Button.GONE
            }
            certItemHolder.unitIssuerView = view.findViewById(R.id.unitIssuer)

            view.tag = certItemHolder
        } else {
            view = convertView
            certItemHolder = view.tag as CertItemHolder
            // The test is repeated here because a reused view keeps the visibility set for its
            // previous entry.
            if (cert == null && dataList[position].userType == 0) {
                certItemHolder.downloadCert.visibility = Button.VISIBLE
            } else {
                certItemHolder.downloadCert.visibility = Button.GONE
            }
        }

        certItemHolder.unitNameView.text = "证书持有者：" + dataList[position].unitName + dataList[position].nameAddition

        // certType 1 shows an identity number and a phone number. Other types keep only the text
        // before the first hyphen of unitCode, so "91ABC-01" shows "91ABC".
        if (dataList[position].certType == 1) {
            certItemHolder.unitCodeView.text = "身份证号码：" + dataList[position].unitCode
            certItemHolder.unitPersonView.text = "注册手机号：" + dataList[position].unitPerson
        } else {
            val unitCode = dataList[position].unitCode.split("-")
            certItemHolder.unitCodeView.text = "统一信用码：" + unitCode[0]
            certItemHolder.unitPersonView.text = "法定代表人：" + dataList[position].unitPerson
        }

        // With no certificate, userType 0 shows an unknown validity. Other user types show a range
        // that starts seven days before now and ends one year after that start, so if today is the
        // 10th it runs from the 3rd to the 3rd a year later.
        if (cert == null) {
            if (dataList[position].userType == 0) {
                certItemHolder.dateView.text = "证书有效期：未知"
            } else {
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val startDate = DateUtils.addDays(Date(), -7)
                val endDate = DateUtils.addYears(startDate, 1)
                certItemHolder.dateView.text = "证书有效期：" + sdf.format(startDate) + "至" + sdf.format(endDate)
            }
        } else {
            // With a certificate, its notBefore and notAfter are shown as year-month-day.
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            certItemHolder.dateView.text = "证书有效期：" + sdf.format(cert.notBefore) + "至" + sdf.format(cert.notAfter)
        }
        certItemHolder.imageId.setImageResource(dataList[position].imageId)
        certItemHolder.unitIssuerView.text = dataList[position].issuer
        // This lets the listener find the clicked entry from the view alone.
        certItemHolder.downloadCert.tag = position
        val btnDownloadCert:Button = view.findViewById(R.id.btnDownloadCert)
        // A listener is attached on every bind, replacing the previous one on recycled rows.
        btnDownloadCert.setOnClickListener(ClickListener())

        return view
    }

    override fun getItem(position: Int): Any {
        return dataList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return dataList.size
    }

    inner class CertItemHolder {
        lateinit var unitNameView: TextView
        lateinit var unitCodeView: TextView
        lateinit var unitPersonView: TextView
        lateinit var dateView: TextView
        lateinit var unitIssuerView: TextView
        lateinit var imageId: IconImageView
        lateinit var downloadCert: Button
    }

    /**
     * Stays null until setOnInnerItemOnCLickListener is called.
     */
    private var mListener: InnerItemOnClickListener? = null

    fun setOnInnerItemOnCLickListener(listener: InnerItemOnClickListener) {
        mListener = listener
    }

    inner class ClickListener : View.OnClickListener{
        override fun onClick(v: View?) {
            // Throws NullPointerException if the button is clicked before
            // setOnInnerItemOnCLickListener has registered a listener.
            mListener!!.itemClick(v!!)
        }
    }

    interface InnerItemOnClickListener {
        fun itemClick(v: View)
    }
}
