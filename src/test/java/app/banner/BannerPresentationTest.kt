/*
 * Checks the banner that MainActivity puts on a presentation display. With a simulated external
 * display, the placeholder shows at the default loop time, and showImages swaps in images served
 * from a loopback HTTP server. With no display, no dialog appears and showImages answers false.
 * Each test adds the display before building Host, because MainActivity looks for one while it
 * configures its engine.
 */
package app.banner

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.hex.com.hipos_app.Host
import app.hex.com.hipos_app.R
import app.hex.com.hipos_app.runUntil
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class BannerPresentationTest {
    /** A customer display: an external display, which Android offers for presentations. */
    private fun plugInCustomerDisplay() = ShadowDisplayManager.addDisplay("w800dp-h480dp", 2)

    /**
     * Casts Robolectric's latest dialog. With no display that dialog is null and the cast throws,
     * so the third test reads getLatestDialog itself.
     */
    private fun shownPresentation() = ShadowDialog.getLatestDialog() as BannerPresentation

    private fun loopTime(presentation: BannerPresentation) = ReflectionHelpers.getField<Long>(presentation.banner, "mLoopTime")

    /** The ImageView of the first page that the banner lays out. */
    private fun firstPage(presentation: BannerPresentation) =
        (presentation.banner.viewPager2.getChildAt(0) as RecyclerView).getChildAt(0) as ImageView

    @Test
    fun placeholderPageIsShownOnTheCustomerDisplay() {
        val displayId = plugInCustomerDisplay()
        val host = Host()
        val presentation = shownPresentation()
        assertTrue(presentation.isShowing)
        assertEquals(displayId, presentation.display.displayId)
        assertEquals(1, presentation.bannerAdapter.realCount)
        assertEquals(R.drawable.placeholder, presentation.bannerAdapter.getData(0).resId)
        // The expected default of 15000 ms matches the fallback that MainActivity passes when
        // showImages carries no loopTime.
        assertEquals(15000L, loopTime(presentation))
        runUntil { firstPage(presentation).drawable != null }
        // Converts the bitmap's pixel width to dp (pixels * 160 / dpi), so the check holds at any
        // density; at 320 dpi a 128-pixel bitmap gives 64.
        assertEquals(64, (firstPage(presentation).drawable as BitmapDrawable).bitmap.width * 160 / host.activity.resources.displayMetrics.densityDpi)
    }

    @Test
    fun showImagesLoadsNetworkPagesWithTheLoopTime() {
        // A 3×2 PNG, so a loaded page can be told from the placeholder by its width of 3.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val requested = ArrayList<String>()
        // Port 0 asks for any free loopback port, and the URLs below read it back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            synchronized(requested) { requested.add(exchange.requestURI.path) }
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            plugInCustomerDisplay()
            val host = Host()
            val urls = listOf("a.png", "b.png").map { "http://127.0.0.1:${server.address.port}/$it" }
            // The reply is true because a banner exists; loopTime 3000 arrives as an Int, and
            // MainActivity widens it to Long.
            assertEquals(true, host.call("hipos_banner", "showImages", mapOf("images" to urls, "loopTime" to 3000)).value)
            val presentation = shownPresentation()
            assertEquals(urls, (0..1).map { presentation.bannerAdapter.getData(it).imgUri })
            assertEquals(2, presentation.bannerAdapter.realCount)
            assertEquals(3000L, loopTime(presentation))
            runUntil { firstPage(presentation).drawable != null }
            assertEquals(3, (firstPage(presentation).drawable as BitmapDrawable).bitmap.width)
            assertTrue(synchronized(requested) { requested.isNotEmpty() })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun withoutACustomerDisplayThereIsNoBanner() {
        val host = Host()
        assertNull(ShadowDialog.getLatestDialog())
        // Without a presentation display MainActivity never creates a banner, so showImages is
        // skipped and the reply is false.
        assertFalse(host.call("hipos_banner", "showImages", mapOf("images" to listOf("http://127.0.0.1/a.png"), "loopTime" to 3000)).value as Boolean)
    }
}
