package app.banner

import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.youth.banner.adapter.BannerAdapter

/**
 * Each page shows either a network image from imgUri or a drawable from resId, chosen by
 * isNetwork.
 */
class ImageBannerAdapter(images: List<BannerImage>) :
    BannerAdapter<BannerImage, ImageHolder>(images) {
    /**
     * A null data falls to the resource branch, where data!! throws; network pages are cached on
     * disk by Glide.
     */
    override fun onBindView(holder: ImageHolder?, data: BannerImage?, position: Int, size: Int) {
        // Update UI content based on your `BannerImage` data model.

        if (data?.isNetwork == true) {
            // Glide load network image: Using `data.imgUri` as the URL of the resource.
            Glide.with(holder!!.itemView)
                .load(data!!.imgUri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.imageView)
        } else {
            // Load the resource image (per our placeholder): Using `data.resId` as the ID of
            // the resource.
            holder?.imageView?.setImageResource(data!!.resId)
        }

    }

    /**
     * Each page is a bare ImageView filling the banner; FIT_XY stretches images to the page bounds
     * without keeping aspect ratio.
     */
    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): ImageHolder {
        val iv = ImageView(parent?.context)
        iv.apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.FIT_XY
        }
        return ImageHolder(iv)
    }

    /**
     * Clearing before adding leaves only imgs; an empty list leaves the banner with no pages.
     */
    fun replaceData(imgs: List<BannerImage>, loopTime: Long) {
        mDatas.clear()
        mDatas.addAll(imgs)
        notifyDataSetChanged()
    }
}
