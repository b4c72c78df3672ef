/*
 * Barcode-scanner view finder whose frame tracks the parent's size. A new rect is built from the
 * parent's drawing rect on each call, so resizing the parent resizes the frame.
 */
package nortevik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import me.dm7.barcodescanner.core.ViewFinderView

/**
 * View finder whose frame covers the whole drawing area of its parent
 */
open class ResizableViewFinder : ViewFinderView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    override fun getFramingRect(): Rect {
        val rect = Rect()
        // The parent must be a ViewGroup; any other parent throws ClassCastException here.
        val parent = parent as ViewGroup
        parent.getDrawingRect(rect)
        return rect
    }

    override fun onDraw(canvas: Canvas) {
        // Drawing order matters: each call paints over the ones before it, and the last call puts
        // the border above the mask.
        drawViewFinderBorder(canvas)
        drawLaser(canvas)
        drawViewFinderMask(canvas)
        drawViewFinderBorder(canvas)
    }
}
