/*
 * Text view that can wrap its own text by putting newlines between space-separated words so each
 * line fits the measured width, and can add line spacing to reach a fixed line height. Wrapping
 * runs in onDraw: words are measured with the view's paint, the wrapped string is passed to
 * setText, and the width and result are remembered so later draws skip the work until either
 * changes. The sync line height attribute is read once at construction and applied through
 * setSyncLineHeight.
 */
package com.galvivo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.galvivo.core.Logger
import com.galvivo.ui.R

class HiveTextView : AppCompatTextView {

    /**
     * Width the text was last wrapped for; 0 forces a new wrap.
     */
    private var lastMeasuredWidth = 0
    private var syncLineHeight = 0
    /**
     * Text as last set by the wrapper, used to tell its own setText apart from text set from
     * outside.
     */
    private var wrappedText: String? = null
    private var sourceText = ""

    var forceLineBreak: Boolean = false

    constructor(context: Context) : super(context) {
        onCreateView(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        onCreateView(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        onCreateView(attrs, defStyleAttr)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (forceLineBreak) {
            forceLineBreak()
        }
    }

    private fun onCreateView(attrs: AttributeSet?, defStyleAttr: Int) {
        try {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.HiveTextView, defStyleAttr, 0)
            forceLineBreak = typedArray.getBoolean(R.styleable.HiveTextView_forceLineBreak, false)
            syncLineHeight = typedArray.getDimension(R.styleable.HiveTextView_syncLineHeight, 0f).toInt()
            typedArray.recycle()
        } catch (e: Exception) {
            Logger.w("[HiveTextView] onCreateView() \ne: ${e.message}")
        }

        // 0 means the attribute was missing or could not be read, so spacing is left as it is.
        if (syncLineHeight != 0) setSyncLineHeight(syncLineHeight)
    }

    private fun forceLineBreak() {
        val currentMeasuredWidth = measuredWidth

        // Text set since the last wrap is wrapped again from the start.
        if (text.toString() != wrappedText) {
            sourceText = text.toString()
            lastMeasuredWidth = 0
        }

        // Only re-wraps when the width or the text changes; otherwise setText would redraw and loop forever.
        if (lastMeasuredWidth != currentMeasuredWidth) {
            lastMeasuredWidth = currentMeasuredWidth

            val pintText = StringBuilder()
            val splitText = StringBuilder()
            // Width already taken on the current line by a word wider than the view
            var lineOffset = 0

            // Greedy fill: a word joins the current line while the width left after lineOffset and
            // the line so far exceeds the word with its leading space; otherwise the line is
            // closed with a newline.
            sourceText.split(" ").forEach {
                if (splitText.isEmpty() && lineOffset == 0) {
                    splitText.append(it)
                    val textSize = paint.measureText(splitText.toString()).toInt()
                    if (textSize > currentMeasuredWidth) {
                        pintText.append(splitText.toString())
                        splitText.clear()
                        // A word wider than the view wraps by itself; the remainder estimates how
                        // far its last line reaches, e.g. a 700 px word in a 300 px view leaves
                        // 100 px used, so the next word has 200 px.
                        lineOffset = textSize % currentMeasuredWidth
                    }
                } else {
                    // The test is strictly greater, so a word that would fill the line exactly
                    // moves to the next line.
                    if (currentMeasuredWidth - lineOffset - paint.measureText(splitText.toString()) > paint.measureText(" $it").toInt()) {
                        splitText.append(" ").append(it)
                    } else {
                        splitText.append("\n")
                        pintText.append(splitText.toString())
                        splitText.clear()

                        val nextTextSize = paint.measureText(it).toInt()
                        if (currentMeasuredWidth < nextTextSize) {
                            pintText.append(it)
                            lineOffset = nextTextSize % currentMeasuredWidth
                        } else {
                            splitText.append(it)
                            lineOffset = 0
                        }
                    }
                }
            }

            if (splitText.isNotEmpty()) {
                pintText.append(splitText.toString())
                splitText.clear()
            }

            // The result replaces the text itself; later wraps start from the text set before
            // the newlines were inserted.
            setText(pintText.toString())
            wrappedText = text.toString()
        }
    }

    fun setSyncLineHeight(lineHeight: Int) {
        if (lineHeight < 0) return
        
        // The font's recommended line spacing in pixels; the difference becomes extra spacing,
        // e.g. a 60 px target with a 48 px font adds 12 px, and a smaller target gives negative
        // spacing.
        val height = paint.getFontMetricsInt(null)
        if (lineHeight != height) {
            setLineSpacing((lineHeight - height).toFloat(), 1f)
        }
    }
}
