package hub.device

import kotlin.math.roundToInt

/**
 * Example: 7 of 15 gives 46.67, returned as 47. 0 of 0 gives 0.
 */
fun percent(number:Int, total:Int): Int {
    val percentNum = number.toFloat() / total * 100.0
    return if (percentNum.isNaN()) 0 else percentNum.roundToInt()
}
