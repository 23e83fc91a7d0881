/*
 * Feeds a RecyclerView banner with one image per URL string, loaded through the XUI ImageLoader,
 * and reports taps to a listener by position. The vararg constructor copies the URLs and keeps the
 * context used to inflate items. The no-argument constructor leaves urls empty, so the count is
 * zero. A listener has to be set through setOnBannerItemClickListener before the first tap is
 * handled.
 */
package cn.valrizo.mobile.digitevidence.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import cn.valrizo.mobile.digitevidence.R

import com.xuexiang.xui.widget.banner.recycler.BannerLayout
import com.xuexiang.xui.widget.imageview.ImageLoader

class BannerAdapter : RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {

    private var urls: Array<String> = emptyArray()

    private var context: Context? = null

    private var onBannerItemClickListener: BannerLayout.OnBannerItemClickListener? = null
    /**
     * 设置点击事件监听器
     *
     * @param itemClickListener 监听器
     */
    fun setOnBannerItemClickListener(itemClickListener: BannerLayout.OnBannerItemClickListener) {
        onBannerItemClickListener = itemClickListener
    }


    constructor(context: Context, vararg urls: String) : this() {
        var i = 0
        this.context = context
        // The array is sized to the vararg count with placeholders, then filled in order by the
        // loop, so urls keeps the caller's order.
        this.urls = Array<String>(urls.size){""}
        for(data in urls) {
            this.urls[i++] = data
        }
    }

    constructor()

    override fun getItemCount(): Int = urls.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerAdapter.BannerViewHolder {
        // With attachToRoot false, parent only supplies layout params, and RecyclerView attaches
        // the item itself.
        val itemView = LayoutInflater.from(context).inflate(R.layout.banner_item, parent, false)
        return BannerViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        val imageView = holder.imageView!!
        ImageLoader.get().loadImage(imageView, urls[position])
        // The listener is replaced on every bind and captures this bind's position, so a recycled
        // view reports the item it now shows.
        imageView.setOnClickListener(View.OnClickListener {
            onBannerItemClickListener!!.onItemClick(position)
        })
    }

    class BannerViewHolder : RecyclerView.ViewHolder {
        var imageView: ImageView?
        constructor(itemView: View) : super(itemView) {
            // The view is looked up once per holder, and onBindViewHolder asserts it is non-null.
            imageView = itemView.findViewById(R.id.imageView)
        }
    }

}
