/*
 * Holds the desktop image that a protocol reader paints with put, fill and copy while the view
 * takes snapshots through read. Every method locks the instance, so copy's nested put reenters the
 * same monitor. resize swaps in a new array, which is why a reader must not hold the old one.
 */
package app.garrinor.shared.graphics

/**
 * A remote desktop's pixels as opaque `0xAARRGGBB` ints, row by row. The protocol's reader writes
 * it while the view copies it out, so every access holds the buffer's lock.
 */
class RemoteFramebuffer(width: Int, height: Int) {
    var width: Int = width
        private set
    var height: Int = height
        private set
    /**
     * Its length is always width * height, and row y starts at index y * width.
     */
    private var pixels = IntArray(width * height)

    /** Drops the old image for a blank one of the new size (a desktop resize). */
    @Synchronized
    fun resize(width: Int, height: Int) {
        this.width = width
        this.height = height
        pixels = IntArray(width * height)
    }

    /** Writes [w]×[h] pixels from [source] (row by row, [stride] ints a row) at [x],[y]; what falls outside is cut. */
    @Synchronized
    fun put(x: Int, y: Int, w: Int, h: Int, source: IntArray, offset: Int = 0, stride: Int = w) {
        val x0 = x.coerceAtLeast(0)
        val x1 = (x + w).coerceAtMost(width)
        // Columns are clipped once for all rows and rows one at a time; with x = -3, w = 10 and
        // width 100, x0 is 0 and x1 is 7.
        if (x1 <= x0) return
        for (row in 0 until h) {
            val ty = y + row
            if (ty < 0 || ty >= height) continue
            // The source index skips the x0 - x clipped columns, 3 in that case, so 7 ints fill
            // columns 0 to 6.
            System.arraycopy(source, offset + row * stride + (x0 - x), pixels, ty * width + x0, x1 - x0)
        }
    }

    /** Fills a rectangle with one [color]. */
    @Synchronized
    fun fill(x: Int, y: Int, w: Int, h: Int, color: Int) {
        val x0 = x.coerceAtLeast(0)
        val x1 = (x + w).coerceAtMost(width)
        if (x1 <= x0) return
        for (ty in y.coerceAtLeast(0) until (y + h).coerceAtMost(height)) {
            pixels.fill(color, ty * width + x0, ty * width + x1)
        }
    }

    /** Copies the [w]×[h] rectangle at [srcX],[srcY] to [x],[y] (RFB's CopyRect); overlapping areas are safe. */
    @Synchronized
    fun copy(srcX: Int, srcY: Int, x: Int, y: Int, w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        // Reading into tmp before writing lets the source and target overlap; source pixels
        // outside the buffer stay 0 in tmp.
        val tmp = IntArray(w * h)
        for (row in 0 until h) {
            val sy = srcY + row
            if (sy < 0 || sy >= height) continue
            val sx0 = srcX.coerceAtLeast(0)
            val sx1 = (srcX + w).coerceAtMost(width)
            if (sx1 > sx0) System.arraycopy(pixels, sy * width + sx0, tmp, row * w + (sx0 - srcX), sx1 - sx0)
        }
        put(x, y, w, h, tmp)
    }

    /** The pixel at [x],[y]. */
    @Synchronized
    fun pixel(x: Int, y: Int): Int = pixels[y * width + x]

    /** Hands [read] the current size and pixels under the lock; [read] must not keep the array. */
    @Synchronized
    fun <T> read(read: (width: Int, height: Int, pixels: IntArray) -> T): T = read(width, height, pixels)
}
