/*
 * Draws an animated scan screen on one View. Each frame, onDraw paints these layers from back to
 * front: background and halo, a scrolling perspective floor, drifting particles, a top wordmark, a
 * pulsing caption, a circular progress HUD holding a miniature phone, the percentage readout, a
 * cell strip and a desk scene. A ValueAnimator serves only as a frame ticker: it advances a
 * seconds clock and invalidates the view. All motion is a function of that clock, while fill
 * levels come from shown, which is copied from progress. Size-dependent shaders, blur filters and
 * particles are rebuilt in onSizeChanged. One set of Paint, RectF, Matrix and Path objects is
 * shared by every draw helper, so each helper sets what it needs and resets alpha, shader or
 * spacing that later layers would otherwise inherit.
 */
package `in`.torvara.mobirecover.companion

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Animated scan screen: a HUD with a progress ring and a phone block map above a perspective
 * floor, a block-map strip under the readout, and a workstation scene where a mechanic charges
 * a phone on a desk. Purely visual; state is set by the app through [progress], [stage] and [saving].
 */
class ScanAnimationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Clamped to 0..100, so 150 stores 100 and -5 stores 0. The setter also copies the value into
     * shown but does not invalidate, so the change appears on the next animator tick.
     */
    var progress: Int = 0
        set(v) { field = v.coerceIn(0, 100); shown = field.toFloat() }
    /**
     * Drawn under the percentage and shortened with an ellipsis to fit 86% of the width; an empty
     * string draws no line at all.
     */
    var stage: String = ""
    /** Shows the saving caption instead of the scanning caption. */
    var saving = false

    // palette
    private val brand = 0xFF0E9F6E.toInt()
    private val green = 0xFF10B981.toInt()
    private val bright = 0xFF34D399.toInt()
    private val mint = 0xFFA7F3D0.toInt()
    private val white = 0xFFF0FFF8.toInt()
    private val dimText = 0xFF86B5A4.toInt()
    private val skin = 0xFFF2C9A0.toInt()

    // paints (reused across frames)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared outline paint: each use sets color and width, and any use that sets a shader clears
     * it afterwards so later strokes are flat.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Stroke paint combined with a blur mask filter for soft halos. Every use sets shader, color,
     * width, mask filter and alpha first, because the previous user leaves them changed.
     */
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    /**
     * Centred by default. The wordmark switches to left alignment and restores centre afterwards,
     * and letter spacing goes back to zero after each spaced caption.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Bitmap filtering smooths the logo when it is scaled into the small rectangles it is drawn
     * in.
     */
    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Scratch rectangle reused by every helper; its bounds are valid only until the next set call.
     */
    private val r = RectF()
    /**
     * Scratch matrix used to set the local rotation of the sweep shaders.
     */
    private val m = Matrix()
    /**
     * Scratch path; every user calls reset before building a new shape.
     */
    private val path = Path()

    // assets
    private val logo: Bitmap? = runCatching { BitmapFactory.decodeResource(resources, R.drawable.agent_logo) }.getOrNull()

    // sized in onSizeChanged
    private var bg: Shader? = null
    /**
     * Centred on the HUD with a radius of 2.3 times hudR, matching the circle that onDraw fills
     * with it.
     */
    private var halo: Shader? = null
    private var horizonLine: Shader? = null
    /**
     * A sweep gradient starts at the 3 o'clock direction; drawHud rotates it by -90° so the colour
     * ramp begins at 12 o'clock, where the progress arc starts.
     */
    private var arcShader: SweepGradient? = null
    /**
     * Gets an identity local matrix, so it turns only with the canvas rotation applied in drawHud.
     */
    private var restoreShader: SweepGradient? = null
    /**
     * Blur radii scale with the unit size.
     */
    private var glowSmall: BlurMaskFilter? = null
    private var glowBig: BlurMaskFilter? = null

    /**
     * One particle: x and y change every frame, speed and size are multiplied by the unit, and
     * phase offsets its alpha flicker.
     */
    private class Dot(var x: Float, var y: Float, val speed: Float, val size: Float, val phase: Float)
    /**
     * Refilled with 60 particles on every size change.
     */
    private val dots = ArrayList<Dot>()
    /**
     * A fixed seed makes the sequence of random values the same on every run; it supplies both the
     * initial layout and the respawn positions.
     */
    private val rnd = Random(7)

    /**
     * Sum of frame deltas, each capped, so a stall advances it by at most 0.05 s.
     */
    private var clock = 0f          // seconds
    /**
     * nanoTime of the previous tick; 0 means there is no previous tick, so the first tick adds no
     * time.
     */
    private var last = 0L
    /**
     * Float copy of progress that the ring, strip, phone screen and desk bars use as their fill
     * level; written by the setter, by start and on every tick.
     */
    private var shown = 0f

    private val light: Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    private val medium: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val bold: Typeface = Typeface.create("sans-serif", Typeface.BOLD)
    private val condensed: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    /**
     * The animated 0..1 value is never read. The animator is used only for its per-frame callback,
     * and the infinite repeat keeps that callback running until it is cancelled.
     */
    private val loop: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1_000; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
        addUpdateListener {
            val now = System.nanoTime()
            // Ticks 16 ms apart add 0.016 s; a 200 ms gap is capped to 0.05 s, so motion does not
            // jump after a hitch.
            val dt = if (last == 0L) 0f else min(0.05f, (now - last) / 1_000_000_000f)
            last = now
            clock += dt
            shown = progress.toFloat()
            // Schedules onDraw, which reads clock and shown.
            invalidate()
        }
    }

    init { setLayerType(LAYER_TYPE_HARDWARE, null) }

    /**
     * A view attached while hidden does not start; it waits for onVisibilityChanged.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (visibility == VISIBLE) start()
    }

    /**
     * Stopping here keeps the animator from invalidating a view that is no longer in a window;
     * reattaching restarts it.
     */
    override fun onDetachedFromWindow() {
        loop.cancel(); super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // changedView may be an ancestor, e.g. the window's root that Android shows again when the
        // screen comes back: the loop starts only if this view is shown too.
        if (isShown) start() else loop.cancel()
    }

    private fun start() {
        // The isStarted guard makes repeated calls harmless. Resetting last means the first tick
        // after a pause adds zero time, so the time spent stopped is skipped.
        if (!loop.isStarted) { last = 0L; shown = progress.toFloat(); loop.start() }
    }

    // ---- scene geometry (all derived from one unit + the top viewport) ----
    private val topPadding: Float get() = paddingTop.toFloat()
    /**
     * Height minus top and bottom padding. Vertical positions in the scene are placed as fractions
     * of this area, measured from topPadding.
     */
    private val area: Float get() = (height - paddingTop).toFloat() - paddingBottom.toFloat()
    /**
     * One hundredth of the shorter side: a 1080×2340 view gives 10.8 px, so the 15-unit percentage
     * text is 162 px tall.
     */
    private val unitSize: Float get() = min(width, height) / 100f
    /**
     * The HUD centre sits 34% of the way down the padded area.
     */
    private val hudY: Float get() = topPadding + area * 0.34f
    /**
     * The smaller of 30% of the width and 15.5% of the area: a width of 1080 with an area of 2200
     * gives min(324, 341) = 324 px.
     */
    private val hudR: Float get() = min(width * 0.30f, area * 0.155f)

    /**
     * Every shader here uses absolute pixel coordinates tied to the HUD centre or the view size,
     * so all of them must be rebuilt whenever the size changes.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val u = unitSize
        val cx = w / 2f; val cy = hudY; val rr = hudR
        bg = LinearGradient(0f, 0f, 0f, h.toFloat(),
            intArrayOf(0xFF020C08.toInt(), 0xFF05201A.toInt(), 0xFF031510.toInt()),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        halo = RadialGradient(cx, cy, rr * 2.3f,
            intArrayOf(0x5F10B981, 0x1E0E9F6E, 0), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        // Transparent at both side edges and brightest at mid-width; the desk base edge reuses it.
        horizonLine = LinearGradient(0f, 0f, w.toFloat(), 0f, intArrayOf(0, 0xAA34D399.toInt(), 0), null, Shader.TileMode.CLAMP)
        arcShader = SweepGradient(cx, cy,
            intArrayOf(brand, bright, mint, brand), floatArrayOf(0f, 0.45f, 0.85f, 1f))
        restoreShader = SweepGradient(cx, cy,
            intArrayOf(0, 0x7834D399, bright), floatArrayOf(0f, 0.55f, 1f))
        // The blur radius is kept at 1 px or more, so a tiny view never gets a zero or negative
        // radius.
        glowSmall = BlurMaskFilter(max(1f, u * 1.8f), BlurMaskFilter.Blur.NORMAL)
        glowBig = BlurMaskFilter(max(1f, u * 3f), BlurMaskFilter.Blur.NORMAL)
        dots.clear()
        // Particles start anywhere in the view. Speed falls in 0.15..0.75, size in 0.6..2.4, and
        // phase in 0..6.28, roughly one full sine period.
        repeat(60) {
            dots += Dot(rnd.nextFloat() * w, rnd.nextFloat() * h, 0.15f + rnd.nextFloat() * 0.6f,
                rnd.nextFloat() * 1.8f + 0.6f, rnd.nextFloat() * 6.28f)
        }
    }

    /**
     * Layer order matters: each numbered step paints over the ones before it.
     */
    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val top = paddingTop.toFloat(); val bottom = h - paddingBottom
        val u = unitSize; val t = clock
        val cx = w / 2f

        // 0 — background gradient and HUD halo
        fill.color = Color.WHITE; fill.shader = bg; c.drawRect(0f, 0f, w, h, fill)
        // The circle radius equals the halo gradient radius, so the glow fades to nothing at its
        // edge. The shader is then cleared so later fills are plain colours.
        fill.color = Color.WHITE; fill.shader = halo; c.drawCircle(cx, hudY, hudR * 2.3f, fill); fill.shader = null

        // 1 — floor: perspective grid lattice + glowing horizon line
        val horizon = top + area * 0.70f
        drawFloor(c, w, h, horizon, cx, u, t)

        // 2 — particles drifting upwards, wrapping back to the bottom
        for (d in dots) {
            // Moves a fixed distance per drawn frame, not per second: with u = 10.8 and speed 0.5,
            // that is about 0.32 px per frame.
            d.y -= d.speed * u * 0.06f
            // A particle that leaves the top restarts at the bottom with a new random x.
            if (d.y < 0f) { d.y = h; d.x = rnd.nextFloat() * w }
            val flick = sin(t * 2f + d.phase)
            // As flick swings between -1 and 1, alpha swings between 0 and 160.
            fill.color = Color.argb((80 + 80 * flick).toInt(), 0xA7, 0xF3, 0xD0)
            c.drawCircle(d.x, d.y, d.size * u * 0.17f, fill)
        }

        // 2b — brand label centred at the top: the agent logo mark next to a two-line wordmark
        val titleY = topPadding + area * 0.055f
        val logoS = 9f * u
        text.typeface = bold
        text.textSize = 4.2f * u
        text.textAlign = Paint.Align.LEFT
        val textW = text.measureText("MRP-Agent")
        val gap = 2.5f * u
        // Centres the whole group of logo, gap and text: with u = 10, the group is 90 + 25 + text
        // width wide, and x0 is half of that to the left of cx.
        val x0 = cx - (logoS + gap + textW) / 2f
        // The logo is null if decoding failed; the text keeps its place, leaving a blank where the
        // mark would be.
        logo?.let {
            r.set(x0, titleY - logoS / 2f, x0 + logoS, titleY + logoS / 2f)
            c.drawBitmap(it, null, r, bmpPaint)
        }
        text.color = white
        val tx = x0 + logoS + gap
        c.drawText("MRP-Agent", tx, titleY - 0.2f * u, text)
        text.typeface = medium
        text.textSize = 2.7f * u
        text.color = bright
        c.drawText("Mobile Recovery Pro", tx, titleY + 3.4f * u, text)
        // Later text assumes centre alignment.
        text.textAlign = Paint.Align.CENTER

        // 3 — pulsing scanning / saving caption above the HUD
        text.typeface = condensed; text.textSize = 3.3f * u; text.letterSpacing = 0.45f
        // Alpha pulses between 65 and 255, about once every 2.1 s.
        text.color = bright; text.alpha = (160 + 95 * sin(t * 3f)).toInt()
        // The caption sits 4 units above 1.36 × hudR, clear of the tick band, whose outer edge is
        // at 1.28 × hudR.
        c.drawText(context.getString(if (saving) R.string.anim_saving else R.string.anim_scanning), cx, hudY - hudR * 1.36f - 4f * u, text)
        // Restored so the readout text is opaque and unspaced.
        text.alpha = 255; text.letterSpacing = 0f

        // 4 — the HUD: tick band, progress ring, core, restore ring, phone
        drawHud(c, cx, hudY, hudR, u, t)

        // 5 — readout: big percentage and the stage line under the HUD
        val readY = hudY + hudR * 1.30f + 14f * u
        text.typeface = light; text.color = white; text.textSize = 15f * u
        // The readout shows progress directly, while the ring and cells use shown.
        val pctTxt = "$progress"
        val pWidth = text.measureText(pctTxt)
        // The number is centred 2 units left of centre, and the smaller % sign is placed just past
        // the number's right half-width.
        c.drawText(pctTxt, cx - 2f * u, readY, text)
        text.textSize = 5.5f * u; text.color = bright
        c.drawText("%", cx + pWidth / 2f + 1.6f * u, readY, text)
        text.typeface = medium; text.textSize = 3.4f * u; text.color = dimText
        // ellipsize measures with the text paint as set on the line above, so it must run after
        // the size and typeface change.
        if (stage.isNotEmpty()) c.drawText(ellipsize(stage, w * 0.86f), cx, readY + 6f * u, text)

        // 6 — block map strip: cells fill with the progress while a bright band sweeps across
        val stripEnd = drawBlockStrip(c, w, cx, readY + 14f * u, u, t) + 2f * u

        // 7 — workstation scene and the read-only note
        drawWorkstation(c, w, cx, stripEnd, horizon, bottom, u, t)
    }

    // ---- block-cell map -------------------------------------------------------

    /** Wide strip of square cells: filled count follows the shown progress, a sweeping band glows. */
    private fun drawBlockStrip(c: Canvas, w: Float, cx: Float, y: Float, u: Float, t: Float): Float {
        val cols = 36; val rowsN = 3                       // 108 cells
        // The strip spans 82% of the width: w = 1080 gives 24.6 px cells with a 5.4 px gap inside
        // each one.
        val cell = (w * 0.82f) / cols
        val gap = cell * 0.22f
        val left = cx - (cols * cell) / 2f
        // shown = 50 lights 54 of the 108 cells; the result is clamped to the cell count.
        val filled = (shown / 100f * cols * rowsN).toInt().coerceIn(0, cols * rowsN)
        // Runs from -0.15 to 1.15, so the band enters and leaves beyond the strip ends; one pass
        // takes about 1.86 s.
        val beamCol = ((0.7f * t % 1.3f) - 0.15f)          // sweeping band position (fraction of strip width)

        text.typeface = condensed; text.textSize = 2.5f * u; text.letterSpacing = 0.3f
        text.color = dimText
        c.drawText(context.getString(R.string.anim_scanmap), cx, y - 1.4f * u, text)
        text.letterSpacing = 0f

        for (i in 0 until cols * rowsN) {
            // Indexing is column-major: cells fill down a column of three, then move to the next
            // column, so the strip fills left to right.
            val col = i / rowsN; val row = i % rowsN
            val x = left + col * cell + gap / 2f; val yy = y + row * cell + gap / 2f
            r.set(x, yy, x + cell - gap, yy + cell - gap)
            when {
                i < filled -> {
                    // brighter near the band, with some cells in mint
                    val d = 1f - min(1f, abs(col / cols.toFloat() - beamCol) * 8f)
                    // Because 11 and 7 share no factor, i*11 % 7 is 0 exactly when i is a multiple
                    // of 7, so every seventh lit cell is mint.
                    fill.color = if (i * 11 % 7 == 0) mint else green
                    // Lit cells range from alpha 170 away from the band to 255 on it.
                    fill.alpha = (170 + 85 * d).toInt().coerceIn(0, 255)
                    c.drawRoundRect(r, u * 0.30f, u * 0.30f, fill)
                }
                // The first unlit cell pulses as the scan frontier; at 100% there is no such cell,
                // so this branch is skipped.
                i == filled && filled < cols * rowsN -> {
                    glow.shader = null; glow.color = bright; glow.strokeWidth = u * 0.6f
                    glow.maskFilter = glowSmall; glow.alpha = 200
                    c.drawRoundRect(r, u * 0.30f, u * 0.30f, glow)
                    // The frontier pulses between alpha 110 and 255, about 1.4 times per second.
                    fill.color = white; fill.alpha = (110 + 145 * (0.5f + 0.5f * sin(t * 9f))).toInt().coerceIn(0, 255)
                    c.drawRoundRect(r, u * 0.30f, u * 0.30f, fill)
                }
                else -> {
                    fill.color = 0x2834D399; c.drawRoundRect(r, u * 0.30f, u * 0.30f, fill)
                }
            }
        }
        // Leaves fill opaque for whatever draws next.
        fill.alpha = 255
        // Returns the strip's bottom edge, which onDraw passes to drawWorkstation as the start of
        // the charging lead.
        return y + rowsN * cell
    }

    // ---- floor ----------------------------------------------------------------

    private fun drawFloor(c: Canvas, w: Float, h: Float, horizon: Float, cx: Float, u: Float, t: Float) {
        // The stroke may still carry a shader from an earlier use; the grid lines must be flat
        // colour.
        stroke.shader = null
        stroke.strokeWidth = max(1f, u * 0.18f)
        // receding lattice: horizontal rows converge toward the horizon; verticals fan out
        val rows = 14
        for (i in 0 until rows) {
            // Every row shifts one slot toward the viewer every 2 s; as the fraction wraps, the
            // nearest row jumps back to the horizon, so the floor appears to scroll endlessly.
            val z = (i + (0.5f * t) % 1f) / rows                  // 0 far → 1 near
            // The square spaces rows wider near the viewer: z = 0.5 lands a quarter of the way
            // from the horizon to the bottom.
            val y = horizon + (h - horizon) * z * z
            stroke.color = Color.argb((22 + 110 * z).toInt().coerceAtMost(140), 0x34, 0xD3, 0x99)
            c.drawLine(0f, y, w, y, stroke)
        }
        // There are 21 fan lines. For i = 10 the line starts 0.12 w right of centre at the horizon
        // and ends 1.6 w right at the bottom, off screen. Alpha falls from 55 in the centre to 15
        // at the outermost lines.
        for (i in -10..10) {
            val off = i * w
            stroke.color = Color.argb(55 - abs(i) * 4, 0x34, 0xD3, 0x99)
            c.drawLine(cx + off * 0.012f, horizon, cx + off * 0.16f, h + u * 2f, stroke)
        }
        // bright horizon line
        fill.color = Color.WHITE; fill.shader = horizonLine
        // A band 0.3 units thick, shaded by the horizon gradient.
        c.drawRect(0f, horizon - u * 0.15f, w, horizon + u * 0.15f, fill)
        fill.shader = null
    }

    // ---- HUD ------------------------------------------------------------------

    private fun drawHud(c: Canvas, cx: Float, cy: Float, rad: Float, u: Float, t: Float) {
        // slowly rotating tick band, a major tick every 30°
        c.save(); c.rotate(8f * t, cx, cy)
        // The canvas turns 8° per second, a full turn every 45 s. There are 120 ticks 3° apart,
        // each running from 1.2 × rad outward to 1.24 × rad, or to 1.28 × rad for major ticks.
        for (i in 0 until 120) {
            val major = i % 10 == 0
            val a = Math.toRadians(i * 3.0)
            val r0 = rad * 1.2f; val r1 = rad * (if (major) 1.28f else 1.24f)
            stroke.color = Color.argb(if (major) 190 else 70, 0x34, 0xD3, 0x99)
            stroke.strokeWidth = u * (if (major) 0.45f else 0.22f)
            c.drawLine(cx + r0 * kotlin.math.cos(a).toFloat(), cy + r0 * kotlin.math.sin(a).toFloat(),
                cx + r1 * kotlin.math.cos(a).toFloat(), cy + r1 * kotlin.math.sin(a).toFloat(), stroke)
        }
        // Undoes the rotation so the progress ring stays fixed.
        c.restore()

        // progress ring: dim track + glowing gradient arc + leading-edge dot
        val ringR = rad * 1.08f
        // The full-circle dim track is drawn under the progress arc.
        stroke.color = Color.argb(45, 0x34, 0xD3, 0x99); stroke.strokeWidth = u * 2.6f
        r.set(cx - ringR, cy - ringR, cx + ringR, cy + ringR)
        c.drawArc(r, 0f, 360f, false, stroke)
        // shown = 25 gives a 90° sweep.
        val sweep = 360f * shown / 100f
        // Under half a degree, nothing is drawn, so 0% shows only the track with no arc and no
        // dot.
        if (sweep > 0.5f) {
            m.setRotate(-90f, cx, cy); arcShader?.setLocalMatrix(m)
            // A wider blurred pass goes first, then the crisp arc over it, both using the same
            // rotated gradient.
            glow.color = Color.WHITE; glow.shader = arcShader; glow.strokeWidth = u * 5.5f
            glow.maskFilter = glowBig; glow.alpha = 150
            c.drawArc(r, -90f, sweep, false, glow)
            stroke.color = Color.WHITE; stroke.shader = arcShader; stroke.strokeWidth = u * 2.6f
            c.drawArc(r, -90f, sweep, false, stroke)
            stroke.shader = null
            // The dot sits at the arc's end: at 25% the angle is 0, which puts it at (cx + ringR,
            // cy).
            val a = Math.toRadians((-90f + sweep).toDouble())
            val ex = cx + ringR * kotlin.math.cos(a).toFloat(); val ey = cy + ringR * kotlin.math.sin(a).toFloat()
            fill.color = Color.argb(90, 0xA7, 0xF3, 0xD0); c.drawCircle(ex, ey, u * 3.2f, fill)
            fill.color = white; c.drawCircle(ex, ey, u * 1.5f, fill)
        }

        // inner core plate + rotating restore ring
        fill.color = 0xAA020E0A.toInt(); c.drawCircle(cx, cy, rad * 0.86f, fill)
        stroke.color = Color.argb(80, 0x34, 0xD3, 0x99); stroke.strokeWidth = u * 0.25f
        c.drawCircle(cx, cy, rad * 0.86f, stroke)
        val rr = rad * 0.7f
        // The restore ring turns 120° per second, one turn every 3 s, inside its own save/restore.
        c.save(); c.rotate(120f * t, cx, cy)
        r.set(cx - rr, cy - rr, cx + rr, cy + rr)
        restoreShader?.let { m.reset(); it.setLocalMatrix(m) }
        stroke.color = Color.WHITE; stroke.shader = restoreShader; stroke.strokeWidth = u * 2.2f
        // The arc covers 20°..310°, leaving a 70° gap that the arrow head points into.
        c.drawArc(r, 20f, 290f, false, stroke); stroke.shader = null
        // arrow head at the gap, pointing along the rotation
        val ga = Math.toRadians(310.0)
        // Puts the arrow base at 310°, the arc's end.
        val tx = cx + rr * kotlin.math.cos(ga).toFloat(); val ty = cy + rr * kotlin.math.sin(ga).toFloat()
        val s = u * 3.2f
        path.reset()
        // The tip is offset by 1.2 × s along the tangent (-sin, cos), the direction of growing
        // angle on a y-down canvas, which matches the positive rotation; the two base corners sit
        // s inward and outward along the radius.
        path.moveTo(tx + s * 1.2f * -kotlin.math.sin(ga).toFloat(), ty + s * 1.2f * kotlin.math.cos(ga).toFloat())
        path.lineTo(tx + s * kotlin.math.cos(ga).toFloat(), ty + s * kotlin.math.sin(ga).toFloat())
        path.lineTo(tx - s * kotlin.math.cos(ga).toFloat(), ty - s * kotlin.math.sin(ga).toFloat())
        path.close()
        fill.color = bright; c.drawPath(path, fill)
        // Ends the restore-ring rotation before the upright phone is drawn.
        c.restore()

        // the phone: rounded body + 6×11 block screen whose cells light with the progress
        val pw = rad * 0.62f; val ph = rad * 1.02f
        // The phone is centred on the HUD, 0.62 × rad wide and 1.02 × rad tall, inside the 0.86 ×
        // rad core plate.
        val px = cx - pw / 2f; val py = cy - ph / 2f
        r.set(px, py, px + pw, py + ph)
        fill.color = Color.WHITE
        fill.shader = LinearGradient(0f, py, 0f, py + ph, intArrayOf(0xFF0B7F59.toInt(), 0xFF064E3B.toInt()), null, Shader.TileMode.CLAMP)
        c.drawRoundRect(r, u * 4.5f, u * 4.5f, fill)
        fill.shader = null
        // The phone outline has two passes: a blurred bright halo, then a thin crisp mint edge on
        // top.
        glow.shader = null; glow.color = bright; glow.strokeWidth = u * 1.1f
        glow.maskFilter = glowSmall; glow.alpha = 170
        c.drawRoundRect(r, u * 4.5f, u * 4.5f, glow)
        stroke.color = mint; stroke.strokeWidth = u * 0.45f
        c.drawRoundRect(r, u * 4.5f, u * 4.5f, stroke)

        // The screen is inset 9% from the top and 10% from each side, and takes 80% of the phone's
        // width and height.
        val scr = py + ph * 0.09f; val scW = pw * 0.80f; val scH = ph * 0.80f
        val scL = px + pw * 0.10f; val scR = scL + scW
        r.set(scL, scr, scR, scr + scH)
        fill.color = 0xE6021610.toInt(); c.drawRoundRect(r, u * 2f, u * 2f, fill)
        // block-map within the screen: cells light up with %
        val blkCols = 6; val blkRows = 11
        // Cells are bCell wide and bRow tall; the gap is taken from the width for both directions.
        val bCell = scW / blkCols; val bRow = scH / blkRows; val bGap = bCell * 0.18f
        // shown = 50 lights 33 of the 66 cells.
        val filledBlocks = (shown / 100f * blkCols * blkRows).toInt().coerceIn(0, blkCols * blkRows)
        for (i in 0 until blkCols * blkRows) {
            // Indexing is row-major here, unlike the strip, so the screen fills top to bottom row
            // by row.
            val col = i % blkCols; val row = i / blkCols
            val x = scL + col * bCell + bGap / 2f; val yy = scr + row * bRow + bGap / 2f
            r.set(x, yy, x + bCell - bGap, yy + bRow - bGap)
            when {
                // i*7 % 5 is 0 exactly when i is a multiple of 5, so every fifth lit cell is mint.
                i < filledBlocks -> { fill.color = if (i * 7 % 5 == 0) mint else bright; fill.alpha = 220; c.drawRoundRect(r, u * 0.35f, u * 0.35f, fill) }
                // The first unlit cell pulses; at 100% there is none.
                i == filledBlocks && filledBlocks < blkCols * blkRows -> {
                    fill.color = white; fill.alpha = (120 + 135 * (0.5f + 0.5f * sin(t * 9f))).toInt().coerceIn(0, 255)
                    c.drawRoundRect(r, u * 0.35f, u * 0.35f, fill)
                }
                else -> { stroke.color = 0x4634D399; stroke.strokeWidth = u * 0.18f; c.drawRoundRect(r, u * 0.35f, u * 0.35f, stroke) }
            }
        }
        fill.alpha = 255
        // scan line across the screen
        val lineY = scr + bRow * (((filledBlocks / blkCols).coerceAtMost(blkRows - 1)) + 0.5f)
        fill.color = Color.argb(220, 0x34, 0xD3, 0x99)
        c.drawRect(scL, lineY - u * 0.25f, scR, lineY + u * 0.25f, fill)
        fill.color = Color.argb(45, 0x34, 0xD3, 0x99)
        c.drawRect(scL, lineY - u * 3f, scR, lineY, fill)                  // glow above the line

        // short rule across the top of the phone
        stroke.color = mint; stroke.strokeWidth = u * 0.55f
        // This rule sits at 4.5% of the phone height, above the screen, which starts at 9%.
        val logoY = py + ph * 0.045f
        c.drawLine(cx - pw * 0.10f, logoY, cx + pw * 0.10f, logoY, stroke)
    }

    // ---- workstation: mechanic charging a phone on the desk -------------------

    private fun drawWorkstation(c: Canvas, w: Float, cx: Float, beamTop: Float, horizon: Float,
                                bottom: Float, u: Float, t: Float) {
        // The desk stands 45% of the way from the horizon to the bottom padding.
        val stand = horizon + (bottom - horizon) * 0.45f
        // Capped at 16 units above the bottom, leaving room for the note below the desk.
        val standL = min(stand, bottom - 16f * u)                 // desk base top edge
        val dw = u * 24f; val dh = u * 14f
        // Shifted 6 units left of centre so the mechanic fits to the right of the desk.
        val dL = cx - dw / 2f - u * 6f                            // left edge of the desk screen
        val deskTop = standL - u * 1.4f
        // The screen top is 14 units above the desk top; if that comes closer than 4 units to the
        // strip, the whole scene is skipped.
        val miniT = deskTop - dh
        // not enough room below the block strip: skip the scene
        if (miniT < beamTop + u * 4f) return
        val dR = dL + dw

        // THE BEAM: a charging lead drawn as a curve from below the block strip to the desk
        // screen, with packet blobs travelling along it.
        val beamEndX = dR + u * 0.5f; val beamEndY = deskTop - u * 1.5f
        path.reset()
        path.moveTo(cx, beamTop)
        // The first control point lies straight below the start, so the lead leaves the strip
        // heading down; the second lies 9 units right of the end at the same height, so the lead
        // arrives horizontally from the right.
        path.cubicTo(cx, beamTop + (beamEndY - beamTop) * 0.6f, beamEndX + u * 9f, beamEndY, beamEndX, beamEndY)
        stroke.shader = null; stroke.color = Color.argb(150, 0x34, 0xD3, 0x99); stroke.strokeWidth = u * 0.45f
        c.drawPath(path, stroke)
        val meas = PathMeasure(path, false)
        val pos = FloatArray(2)
        for (i in 0 until 5) {
            // Five blobs are spaced a fifth of the path apart; each loops every 1/0.6 ≈ 1.67 s.
            val u01 = (t * 0.6f + i / 5f) % 1f
            meas.getPosTan(meas.length * u01, pos, null)
            fill.color = if (i % 2 == 0) bright else mint
            // Alpha follows sin(π × position): 0 at both ends, 255 at the midpoint, so blobs fade
            // in and out at the path ends.
            fill.alpha = (255 * sin(u01 * Math.PI)).toInt().coerceIn(0, 255)
            c.drawRoundRect(pos[0] - u, pos[1] - u * 0.6f, pos[0] + u, pos[1] + u * 0.6f, u * 0.3f, u * 0.3f, fill)
        }
        fill.alpha = 255

        // desk base slab with a glowing top edge
        val baseL = dL - u * 8f; val baseR = dR + u * 24f
        fill.color = Color.argb(200, 6, 40, 30)
        c.drawRoundRect(baseL, standL, baseR, standL + u * 1.4f, u * 0.6f, u * 0.6f, fill)
        // The gradient spans the full view width, so this short edge shows only the part of that
        // ramp between baseL and baseR.
        fill.color = Color.WHITE; fill.shader = horizonLine
        c.drawRect(baseL, standL, baseR, standL + u * 0.25f, fill)
        fill.shader = null

        // small charging screen on the desk
        r.set(dL, miniT, dR, deskTop)
        // The desk screen has three passes like the phone: dark fill, blurred green glow, then a
        // thin outline.
        fill.color = 0xFF0A1F18.toInt(); c.drawRoundRect(r, u * 1.2f, u * 1.2f, fill)
        glow.shader = null; glow.color = green; glow.strokeWidth = u * 0.8f
        glow.maskFilter = glowSmall; glow.alpha = 160
        c.drawRoundRect(r, u * 1.2f, u * 1.2f, glow)
        stroke.color = Color.argb(200, 0x34, 0xD3, 0x99); stroke.strokeWidth = u * 0.3f
        c.drawRoundRect(r, u * 1.2f, u * 1.2f, stroke)
        // logo in the screen's top-left corner
        logo?.let {
            // A 3.1-unit square inset 1.5 units from the screen's corner.
            r.set(dL + u * 1.5f, miniT + u * 1.5f, dL + u * 4.6f, miniT + u * 4.6f)
            c.drawBitmap(it, null, r, bmpPaint)
        }
        // four mini level bars (battery-style)
        val barL = dL + u * 6f; val barR = dR - u * 2f
        for (i in 0 until 4) {
            // Bars are 2.6 units apart starting 2.6 units down; the last spans 10.4..11.4 units,
            // inside the 14-unit screen.
            val lb = miniT + u * 2.6f + i * u * 2.6f
            fill.color = Color.argb(60, 0x34, 0xD3, 0x99)
            c.drawRect(barL, lb, barR, lb + u * 1f, fill)
            // frac wobbles between 0.7 and 1.0, with each bar offset in phase.
            val frac = (0.85f + 0.15f * sin(t * 2f + i)).coerceAtMost(1f)
            fill.color = if (i % 2 == 0) bright else mint
            // Bar length scales with both frac and shown: shown = 50 with frac = 0.9 fills 45% of
            // the bar.
            c.drawRect(barL, lb, barL + (barR - barL) * (frac * (shown / 100f)).coerceIn(0f, 1f), lb + u * 1f, fill)
        }

        // desk surface (tiny perspective trapezoid) under the screen
        path.reset()
        // The top edge is 1.6 units wider than the screen on each side and the bottom 0.6 units,
        // so the surface tapers downward.
        path.moveTo(dL - u * 1.6f, deskTop + u * 0.2f); path.lineTo(dR + u * 1.6f, deskTop + u * 0.2f)
        path.lineTo(dR + u * 0.6f, standL); path.lineTo(dL - u * 0.6f, standL); path.close()
        fill.color = 0xFF1F4D3E.toInt(); c.drawPath(path, fill)
        stroke.color = Color.argb(160, 0x34, 0xD3, 0x99); stroke.strokeWidth = u * 0.25f; c.drawPath(path, stroke)

        // the mechanic, right of the desk
        val mx = dR + u * 12f; val hr = u * 3.4f
        // Shoulders are 9.5 units above the desk base; the head centre sits a radius plus 1.6
        // units of neck above them.
        val shoulderY = standL - u * 9.5f
        val headY = shoulderY - hr - u * 1.6f
        // body in jade overalls
        path.reset()
        path.moveTo(mx - u * 5.5f, standL)
        path.lineTo(mx - u * 4.6f, shoulderY + u * 1.2f)
        // The quad control point 1.6 units above the shoulder line rounds the top of the body.
        path.quadTo(mx, shoulderY - u * 1.6f, mx + u * 4.6f, shoulderY + u * 1.2f)
        path.lineTo(mx + u * 5.5f, standL)
        path.close()
        fill.color = Color.WHITE
        // The overall gradient runs from the shoulders to the desk base.
        fill.shader = LinearGradient(0f, shoulderY, 0f, standL, intArrayOf(0xFF10B981.toInt(), 0xFF065F46.toInt()), null, Shader.TileMode.CLAMP)
        c.drawPath(path, fill); fill.shader = null
        stroke.color = Color.argb(160, 0xA7, 0xF3, 0xD0); stroke.strokeWidth = u * 0.25f; c.drawPath(path, stroke)
        // logo patch on the chest
        logo?.let {
            // A 2.4-unit patch on the left side of the chest, the side facing the desk.
            r.set(mx - u * 3.6f, shoulderY + u * 2.6f, mx - u * 1.2f, shoulderY + u * 5f)
            c.drawBitmap(it, null, r, bmpPaint)
        }
        // neck first, then the head on top of it
        fill.color = skin; c.drawRect(mx - u * 0.9f, headY + hr - u * 0.5f, mx + u * 0.9f, shoulderY, fill)
        // The head is drawn after the neck so it covers the neck's top end.
        c.drawCircle(mx, headY, hr, fill)
        fill.color = 0xFF1B2A26.toInt()                          // dark cap over the top of the head
        r.set(mx - hr, headY - hr, mx + hr, headY + hr * 0.2f)
        // With useCenter set, sweeping 180° from 180° fills the upper half of an oval running from
        // the head top to just below its centre.
        c.drawArc(r, 180f, 180f, true, fill)
        stroke.color = bright; stroke.strokeWidth = u * 0.6f
        r.set(mx - hr * 1.15f, headY - hr * 1.2f, mx + hr * 1.15f, headY + hr * 0.9f)
        c.drawArc(r, 200f, 140f, false, stroke)                   // brim arc
        // goggle lens and strap, in the brand accent
        fill.color = bright
        // The lens and eye sit left of centre, so the face looks toward the desk.
        c.drawCircle(mx - hr * 1.05f, headY + u * 0.3f, u * 0.9f, fill)
        stroke.strokeWidth = u * 0.35f
        c.drawLine(mx - hr * 1.05f, headY + u * 0.6f, mx - hr * 0.4f, headY + hr * 0.9f, stroke)
        // eye
        fill.color = 0xFF1B2A26.toInt()
        c.drawCircle(mx - hr * 0.55f, headY + u * 0.2f, u * 0.38f, fill)
        // arms reaching down to the desk, hands bobbing
        val handBob = sin(t * 14f) * u * 0.5f
        val handY = standL - u * 0.6f
        stroke.strokeWidth = u * 1.5f; stroke.color = 0xFF0E9F6E.toInt()
        // Arms run from the shoulders to points 86% and 70% across the desk screen, just above the
        // desk base.
        c.drawLine(mx - u * 3.6f, shoulderY + u * 2.2f, dL + dw * 0.86f, handY + handBob, stroke)
        c.drawLine(mx - u * 2.4f, shoulderY + u * 3.2f, dL + dw * 0.7f, handY - handBob, stroke)
        fill.color = skin
        c.drawCircle(dL + dw * 0.86f, handY + handBob, u * 0.8f, fill)
        c.drawCircle(dL + dw * 0.7f, handY - handBob, u * 0.8f, fill)

        // read-only note under the desk, kept above the bottom edge
        val ro = context.getString(R.string.anim_readonly)
        // letterSpacing is in ems, so the measured width scales with text size.
        text.typeface = medium; text.letterSpacing = 0.14f; text.textSize = 3f * u
        val maxRo = w * 0.84f
        // Shrinks the text to fit: a width of 1000 px against a 907 px limit scales the size by
        // 0.907.
        if (text.measureText(ro) > maxRo) text.textSize *= maxRo / text.measureText(ro)
        // The note sits 9 units below the desk base, but never lower than 4 units above the
        // bottom.
        val roy = min(bottom - u * 4f, standL + u * 9f)
        // pill backing for legibility over the floor
        val tw = text.measureText(ro)
        fill.color = 0xC8020E0A.toInt()
        val padX = u * 4f
        // The pill runs 1.3 text sizes above the baseline and 0.65 below, padded 4 units on each
        // side.
        c.drawRoundRect(cx - tw / 2f - padX, roy - text.textSize * 1.3f, cx + tw / 2f + padX,
            roy + text.textSize * 0.65f, u * 2f, u * 2f, fill)
        text.color = dimText
        c.drawText(ro, cx, roy, text)
        // Restores zero spacing for the next frame's text.
        text.letterSpacing = 0f
    }

    /**
     * Uses the text paint's current typeface and size, so the result depends on the settings made
     * just before the call.
     */
    private fun ellipsize(s: String, maxW: Float): String {
        if (text.measureText(s) <= maxW) return s
        var end = s.length
        // Drops one character at a time from the end until the text plus an ellipsis fits. It
        // stops at one character even if that still overflows, so the result is never just the
        // ellipsis.
        while (end > 1 && text.measureText(s.substring(0, end) + "…") > maxW) end--
        return s.substring(0, end) + "…"
    }
}
