/*
 * View holder for a banner slide; construction throws ClassCastException unless given an
 * ImageView.
 */
package app.banner

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class ImageHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageView: ImageView = view as ImageView

}
