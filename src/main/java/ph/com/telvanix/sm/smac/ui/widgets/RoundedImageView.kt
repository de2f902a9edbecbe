/*
 * loadImage and loadImageWithCircleTransform set the shape flag, then pass the URL to Picasso,
 * which answers through onBitmapLoaded or onBitmapFailed. setBitmap wraps the bitmap in a
 * BitmapShader and invalidates the view. On each draw, onDraw scales and centres that shader into
 * the padded bounds. A null or blank URL cancels any pending request and clears the image.
 */
package ph.com.telvanix.sm.smac.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * Shows an image loaded by Picasso, cropped to fill the view with rounded corners, or to a circle
 * after loadImageWithCircleTransform. The view itself is the Picasso Target.
 */
class RoundedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr), Target {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    /**
     * The corner radius is 8 dp, converted to pixels.
     */
    private val cornerRadius = 8 * resources.displayMetrics.density
    private var bitmap: Bitmap? = null
    /**
     * The flag is read at draw time and stays set until the next load call; removeImage leaves it
     * as it is.
     */
    private var circle = false

    fun loadImage(url: String?) {
        circle = false
        load(url)
    }

    fun loadImageWithCircleTransform(url: String?) {
        circle = true
        load(url)
    }

    fun removeImage() {
        // Cancelling first stops an earlier request from setting a bitmap after the image was
        // removed.
        Picasso.get().cancelRequest(this)
        setBitmap(null)
    }

    private fun load(url: String?) {
        if (url.isNullOrBlank()) removeImage() else Picasso.get().load(url).into(this)
    }

    private fun setBitmap(bmp: Bitmap?) {
        bitmap = bmp
        // A null bitmap also clears the shader, so onDraw returns early and nothing is painted.
        paint.shader = bmp?.let { BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        invalidate()
    }

    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) = setBitmap(bitmap)

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) = setBitmap(null)

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap ?: return
        bounds.set(paddingLeft.toFloat(), paddingTop.toFloat(), (width - paddingRight).toFloat(), (height - paddingBottom).toFloat())
        // If there is no area inside the padding, such as before layout, nothing is drawn.
        if (bounds.width() <= 0 || bounds.height() <= 0) return
        if (circle) {
            val side = minOf(bounds.width(), bounds.height())
            // Bounds of 200x100 give a side of 100 and an inset of 50 on the left and right,
            // leaving a centred 100x100 square.
            bounds.inset((bounds.width() - side) / 2, (bounds.height() - side) / 2)
        }
        // centre-crop the bitmap into the bounds
        val scale = maxOf(bounds.width() / bmp.width, bounds.height() / bmp.height)
        val m = Matrix()
        m.setScale(scale, scale)
        // For example, a 400x200 bitmap drawn into 100x100 bounds starting at 0 gets scale
        // max(0.25, 0.5) = 0.5, which makes it 200x100. It is shifted by 50 - 100 = -50, so 50 px
        // are cut from each side.
        m.postTranslate(bounds.centerX() - bmp.width * scale / 2, bounds.centerY() - bmp.height * scale / 2)
        // The shader is non-null whenever a bitmap is set; the matrix maps bitmap pixels into view
        // coordinates.
        paint.shader?.setLocalMatrix(m)
        if (circle) canvas.drawOval(bounds, paint) else canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
    }
}
