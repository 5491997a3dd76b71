package app.banner

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Display
import app.hex.com.hipos_app.R
import com.youth.banner.Banner

/**
 * Shows the banner on a secondary display, starting with one placeholder page until showImages
 * supplies URLs.
 */
class BannerPresentation(context: Context, display: Display) :
    Presentation(context, display) {

    /**
     * Default loop interval in milliseconds (15 seconds), applied in onCreate.
     */
    private var loopTime:Long = 15000
    lateinit var banner:Banner<BannerImage, ImageBannerAdapter>

    /**
     * Every string becomes a network page. Call only after onCreate, which sets both lateinit
     * properties.
     */
    fun showImages(images: List<String>, loopTime: Long) {
        val banners = images.map { BannerImage(it, 0, true) }
        bannerAdapter.replaceData(banners, loopTime)
        banner.apply {
            setLoopTime(loopTime)
        }
    }

    lateinit var bannerAdapter: ImageBannerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.banner)
        // Bind `banner` component: Retrieving it from the view.
        banner = findViewById(R.id.banner)
        // Log the display and banner sizes.
        val w = display.width
        val h = display.height
        // The banner size is read before layout, so it may still be zero.
        Log.e("second/size","$w$h,---- ${banner.width},${banner.height}")
        // Configure the image list: a single placeholder image.
        val imgURIs = listOf(BannerImage("", R.drawable.placeholder,false))

        // Configure adapter: Setting up an adapter to handle the list of images.
        bannerAdapter = ImageBannerAdapter(imgURIs)

        // Apply adapter: Linking the adapter to the `banner` component.
        banner.apply {
            isAutoLoop(true)
            setLoopTime(this@BannerPresentation.loopTime)
            setAdapter(bannerAdapter)
        }

    }

}
