/*
 * Paints the upper screen in one pass: onDraw fills the theme's sky color, or a fixed fallback
 * color when no theme is set, then, if a note is active, writes its title and memo lines down the
 * left edge and draws each stroke as a polyline. The two setters only store the state that onDraw
 * reads, and only setTheme requests a redraw.
 */
package com.quadatia.launcher3ds

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.quadatia.launcher3ds.model.GameNoteData
import com.quadatia.launcher3ds.model.Theme3DS

/**
 * The upper screen: the theme's sky, and over it the active game note, its memo as text lines
 * and its handwritten strokes.
 */
class UpperScreenView(context: Context) : View(context) {

    /**
     * Public to read and private to set, so the only way to change it is setActiveGameNote.
     */
    var activeNote: GameNoteData? = null
        private set
    private var theme: Theme3DS? = null

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 32f }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * It does not call invalidate, so a new note shows at the next draw.
     */
    fun setActiveGameNote(note: GameNoteData?) {
        activeNote = note
    }

    fun setTheme(value: Theme3DS) {
        theme = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val t = theme
        canvas.drawColor(t?.upperSkyTop ?: Color.parseColor("#C9D6E2"))
        val note = activeNote ?: return
        textPaint.color = t?.textPrimaryColor ?: Color.BLACK
        // This is the title's baseline, and each memo line moves it down by 1.3 times the text
        // size: with size 32 the lines sit at 48, then 89.6, then 131.2.
        var y = 48f
        canvas.drawText("📝 ${note.gameTitle}", 24f, y, textPaint)
        for (line in note.textMemo.lines()) {
            y += textPaint.textSize * 1.3f
            canvas.drawText(line, 24f, y, textPaint)
        }
        for (stroke in note.strokes) {
            // A stroke with no points would fail at points[0], so it is skipped.
            if (stroke.points.isEmpty()) continue
            // Color.parseColor throws on a malformed colorHex, which ends this draw before the
            // later strokes.
            strokePaint.color = Color.parseColor(stroke.colorHex)
            strokePaint.strokeWidth = stroke.strokeWidth
            val path = Path()
            path.moveTo(stroke.points[0].x, stroke.points[0].y)
            for (point in stroke.points.drop(1)) path.lineTo(point.x, point.y)
            canvas.drawPath(path, strokePaint)
        }
    }
}
