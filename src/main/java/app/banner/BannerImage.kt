/*
 * One banner slide: imgUri is loaded when isNetwork, else resId drawable.
 */
package app.banner

class BannerImage(val imgUri: String, val resId: Int, val isNetwork: Boolean)
