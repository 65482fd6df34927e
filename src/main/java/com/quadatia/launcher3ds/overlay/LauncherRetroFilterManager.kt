/*
 * Draws a retro pixel-grid filter as a full-screen, click-through overlay window on the main
 * display and on one secondary display. The nested view builds a tiny ARGB tile for the chosen
 * filter type, repeats it across its bounds with a bitmap shader, and fades it by a percentage
 * opacity. Public show/update/hide calls first store the requested type and opacity in per-screen
 * fields, then post the window work to the main looper. The internal helpers add or reuse the view
 * there. Hiding removes the view and clears the per-screen state so the next show builds a fresh
 * view.
 */
package com.quadatia.launcher3ds.overlay

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Display
import android.view.View
import android.view.WindowManager

/**
 * A single shared instance holds one overlay view, window manager, showing flag, type and opacity
 * for each screen, so every caller in the process drives the same two overlays.
 */
object LauncherRetroFilterManager {

    private const val TAG = "LauncherRetroFilter"

    // 在 Launcher 内部支持的 4 种高清像素物理铺层名称定义
    enum class FilterType(val id: String, val displayName: String) {
        /**
         * Each id equals its constant name, which is the string parseFilterType matches through
         * valueOf; displayName is not read in this object.
         */
        LCD_3X("LCD_3X", "LCD 3X 经典次像素"),
        DOT_MATRIX("DOT_MATRIX", "细密点阵 (Dot Matrix)"),
        SCANLINE("SCANLINE", "复古微扫描线"),
        CRT_APERTURE("CRT_APERTURE", "街机光栅条纹")
    }

    // 底层叠加像素视图 (RetroFilterView)
    class RetroFilterView(context: Context) : View(context) {
        /**
         * Carries the repeating shader and the overall alpha that onDraw uses to paint the whole
         * view.
         */
        private val paint = Paint()
        /**
         * Kept only so the current tile can be recycled when it is replaced or the view detaches.
         */
        private var cachedPatternBitmap: Bitmap? = null

        /**
         * Bitmap filtering and anti-aliasing are off so each tile pixel stays a hard-edged screen
         * pixel instead of being blurred.
         */
        init {
            paint.isAntiAlias = false
            paint.isDither = false
            paint.isFilterBitmap = false // 禁止双线性过滤，保证硬边缘
        }

        /**
         * Rebuilds the tile for the given type and applies opacity, a percentage, as paint alpha;
         * callers in this object pass values already clamped to 10..80.
         */
        fun updatePattern(type: FilterType, opacity: Int) {
            // 构建像素 Bitmap
            val bitmap = when (type) {
                FilterType.LCD_3X -> {
                    // A 6x3 tile: row 2 is a dark line at alpha 230, column 5 is opaque black,
                    // columns 1 and 3 are alpha 130, and the rest is clear.
                    val pw = 6
                    val ph = 3
                    val bmp = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
                    for (x in 0 until pw) {
                        for (y in 0 until ph) {
                            // Row 2 is tested first, so the corner (5,2) gets alpha 230, not the
                            // opaque value of column 5.
                            if (y == 2) {
                                // 水平细微网格黑色横线
                                bmp.setPixel(x, y, Color.argb(230, 0, 0, 0))
                            } else if (x == 5) {
                                // 垂直稀疏网格黑色竖线
                                bmp.setPixel(x, y, Color.argb(255, 0, 0, 0))
                            } else if (x == 1 || x == 3) {
                                // 像素列间的半透明暗边
                                bmp.setPixel(x, y, Color.argb(130, 0, 0, 0))
                            } else {
                                bmp.setPixel(x, y, Color.TRANSPARENT)
                            }
                        }
                    }
                    bmp
                }
                FilterType.DOT_MATRIX -> {
                    // A 4x4 tile whose last row and last column are opaque, leaving 3x3 clear
                    // cells, so a one-pixel grid line falls every 4 pixels.
                    val bw = 4
                    val bh = 4
                    val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
                    val gridColor = Color.argb(255, 0, 0, 0)
                    for (x in 0 until bw) {
                        for (y in 0 until bh) {
                            if (x == 3 || y == 3) {
                                bmp.setPixel(x, y, gridColor)
                            } else {
                                bmp.setPixel(x, y, Color.TRANSPARENT)
                            }
                        }
                    }
                    bmp
                }
                FilterType.SCANLINE -> {
                    // A 1x4 tile: row 2 is alpha 120 and row 3 is opaque, giving a two-row dark
                    // band every 4 rows across the full width.
                    val bw = 1
                    val bh = 4
                    val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
                    for (y in 0 until bh) {
                        if (y == 2) {
                            bmp.setPixel(0, y, Color.argb(120, 0, 0, 0))
                        } else if (y == 3) {
                            bmp.setPixel(0, y, Color.argb(255, 0, 0, 0))
                        } else {
                            bmp.setPixel(0, y, Color.TRANSPARENT)
                        }
                    }
                    bmp
                }
                FilterType.CRT_APERTURE -> {
                    // A 3x1 tile with column 2 opaque, giving a one-pixel vertical stripe every 3
                    // pixels down the full height.
                    val bw = 3
                    val bh = 1
                    val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
                    for (x in 0 until bw) {
                        if (x == 2) {
                            bmp.setPixel(x, 0, Color.argb(255, 0, 0, 0))
                        } else {
                            bmp.setPixel(x, 0, Color.TRANSPARENT)
                        }
                    }
                    bmp
                }
            }

            // The old tile is recycled and replaced, so the view holds only one tile at a time.
            cachedPatternBitmap?.recycle()
            cachedPatternBitmap = bitmap

            // Integer maths turns percent into alpha, e.g. 20 gives 20*255/100 = 51 and 80 gives
            // 204; the clamp covers values outside 0..100.
            val alpha = (opacity * 255 / 100).coerceIn(0, 255)
            // REPEAT on both axes tiles the small bitmap across the view; the pattern starts at
            // the view's top-left corner.
            paint.shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            // Paint alpha scales each tile pixel's own alpha, so at 51 an opaque grid pixel draws
            // at about 20% and a 130-alpha pixel at about 10%.
            paint.alpha = alpha
            // postInvalidate schedules a redraw from any thread.
            postInvalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // One rectangle covering the whole view draws the tiled shader at the paint's alpha.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // Frees the tile once the view leaves its window, since this view never draws again.
            cachedPatternBitmap?.recycle()
            cachedPatternBitmap = null
        }
    }

    // 覆盖层窗口管理（主屏与副屏各一份）
    private var mainFilterOverlayView: RetroFilterView? = null
    /**
     * Kept so hideMainInternal removes the view through the same manager that added it.
     */
    private var mainWindowManager: WindowManager? = null
    /**
     * Set to true only after the view is added or updated, and set back to false whenever the main
     * view is hidden.
     */
    private var isMainShowing = false
    /**
     * The last requested type and opacity; defaults are LCD_3X at 20%.
     */
    private var mainCurrentType: FilterType = FilterType.LCD_3X
    private var mainCurrentOpacity: Int = 20

    /**
     * Secondary-screen state mirrors the main-screen fields and is handled by the parallel
     * secondary methods.
     */
    private var secFilterOverlayView: RetroFilterView? = null
    private var secWindowManager: WindowManager? = null
    private var isSecShowing = false
    private var secCurrentType: FilterType = FilterType.LCD_3X
    private var secCurrentOpacity: Int = 20

    /**
     * Every addView, removeView and pattern change runs in blocks posted here, so public methods
     * may be called from any thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 权限检查
    fun hasOverlayPermission(context: Context): Boolean {
        // Reports whether this app may draw windows over other apps, which the overlay windows
        // require.
        return Settings.canDrawOverlays(context)
    }

    fun requestOverlayPermission(context: Context) {
        // Does nothing when permission is already granted.
        if (!Settings.canDrawOverlays(context)) {
            try {
                // The package URI opens this app's own overlay setting; NEW_TASK lets a
                // non-activity context start the screen.
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                // If the app-specific screen cannot be opened, the generic overlay-permission list
                // is tried; a second failure is ignored.
                Log.w(TAG, "Cannot start overlay permission settings directly, fallback generic", e)
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } catch (_: Exception) {
                    // fallback 略过
                }
            }
        }
    }

    // 在主屏显示全屏叠加滤镜
    fun showMain(context: Context, typeStr: String = "LCD_3X", opacity: Int = 20) {
        // Type and opacity are stored before posting, so the posted block uses the latest values;
        // opacity 5 becomes 10 and 95 becomes 80.
        mainCurrentType = parseFilterType(typeStr)
        mainCurrentOpacity = opacity.coerceIn(10, 80)

        // Without overlay permission it only logs and returns, leaving the state unchanged.
        mainHandler.post {
            if (!hasOverlayPermission(context)) {
                Log.w(TAG, "Cannot show main overlay: SYSTEM_ALERT_WINDOW not granted")
                return@post
            }
            showMainInternal(context)
        }
    }

    // 关闭并销毁主屏滤镜
    fun hideMain() {
        mainHandler.post {
            hideMainInternal()
        }
    }

    // 实时变更主屏调节参数
    fun updateMain(context: Context, enabled: Boolean, typeStr: String = "LCD_3X", opacity: Int = 20) {
        mainCurrentType = parseFilterType(typeStr)
        mainCurrentOpacity = opacity.coerceIn(10, 80)

        mainHandler.post {
            if (!enabled) {
                hideMainInternal()
            } else {
                // A visible overlay swaps its pattern in place without re-adding the window.
                if (isMainShowing) {
                    // 热切换像素滤镜
                    mainFilterOverlayView?.updatePattern(mainCurrentType, mainCurrentOpacity)
                } else {
                    // 如果没开启，尝试开启它
                    if (hasOverlayPermission(context)) {
                        // Here a missing permission skips the show without logging, unlike
                        // showMain.
                        showMainInternal(context)
                    }
                }
            }
        }
    }

    private fun showMainInternal(context: Context) {
        // Prefers the application context for the view and window manager, falling back to the
        // given context if that is null.
        val appContext = context.applicationContext ?: context
        try {
            val manager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            mainWindowManager = manager

            // An existing view is reused and only repainted, so repeated shows never add a second
            // window.
            if (mainFilterOverlayView == null) {
                val view = RetroFilterView(appContext).apply {
                    updatePattern(mainCurrentType, mainCurrentOpacity)
                }

                // TYPE_APPLICATION_OVERLAY is needed from Android O; older releases use
                // TYPE_PHONE.
                val overlayType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    @Suppress("DEPRECATION")
                    WindowManager.LayoutParams.TYPE_PHONE
                }

                // NOT_TOUCHABLE and NOT_FOCUSABLE let touches and keys reach the apps below, and
                // the layout flags let the window cover the full screen.
                val flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

                // TRANSLUCENT keeps the clear tile pixels see-through so only the grid darkens the
                // screen.
                val params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    overlayType,
                    flags,
                    PixelFormat.TRANSLUCENT
                )

                // If addView throws, the field is still unset, so the catch path finds no new view
                // to remove.
                manager.addView(view, params)
                mainFilterOverlayView = view
                isMainShowing = true
                Log.d(TAG, "Main display RetroFilterView attached ($mainCurrentType, $mainCurrentOpacity%)")
            } else {
                mainFilterOverlayView?.updatePattern(mainCurrentType, mainCurrentOpacity)
                isMainShowing = true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to attach RetroFilterView to main display", e)
            // Clears any previous main view and its state after a failure.
            hideMainInternal()
        }
    }

    private fun hideMainInternal() {
        mainFilterOverlayView?.let { view ->
            try {
                // Only an attached view is removed.
                if (view.isAttachedToWindow) {
                    mainWindowManager?.removeView(view)
                }
                Log.d(TAG, "Main screen RetroFilterView detached")
            } catch (e: Throwable) {
                Log.w(TAG, "Error detaching main RetroFilterView", e)
            } finally {
                // State is cleared in finally even when removal throws, so the next show always
                // builds a new view.
                mainFilterOverlayView = null
                isMainShowing = false
            }
        }
    }

    // 在副屏显示全屏叠加滤镜
    fun showSecondary(context: Context, typeStr: String = "LCD_3X", opacity: Int = 20) {
        // Same flow as showMain, but the window goes to the secondary display that
        // showSecondaryInternal finds.
        secCurrentType = parseFilterType(typeStr)
        secCurrentOpacity = opacity.coerceIn(10, 80)

        mainHandler.post {
            if (!hasOverlayPermission(context)) {
                Log.w(TAG, "Cannot show secondary overlay: SYSTEM_ALERT_WINDOW not granted")
                return@post
            }
            showSecondaryInternal(context)
        }
    }

    // 关闭并销毁副屏滤镜
    fun hideSecondary() {
        // Removal is posted so it runs after any show or update posted earlier.
        mainHandler.post {
            hideSecondaryInternal()
        }
    }

    // 实时变更副屏调节参数
    fun updateSecondary(context: Context, enabled: Boolean, typeStr: String = "LCD_3X", opacity: Int = 20) {
        secCurrentType = parseFilterType(typeStr)
        secCurrentOpacity = opacity.coerceIn(10, 80)

        mainHandler.post {
            if (!enabled) {
                hideSecondaryInternal()
            } else {
                // A visible secondary overlay gets its pattern swapped in place; otherwise it is
                // shown only when permission is granted.
                if (isSecShowing) {
                    // 热切换像素滤镜
                    secFilterOverlayView?.updatePattern(secCurrentType, secCurrentOpacity)
                } else {
                    // 如果没开启，尝试开启它
                    if (hasOverlayPermission(context)) {
                        showSecondaryInternal(context)
                    }
                }
            }
        }
    }

    // 兼容入口：作用于副屏
    fun show(context: Context, typeStr: String, opacity: Int) {
        // These older entry points act on the secondary screen; hide clears both screens.
        showSecondary(context, typeStr, opacity)
    }

    fun update(context: Context, enabled: Boolean, typeStr: String, opacity: Int) {
        updateSecondary(context, enabled, typeStr, opacity)
    }

    fun hide() {
        hideAll()
    }

    /**
     * One posted block hides the main overlay first, then the secondary one.
     */
    fun hideAll() {
        mainHandler.post {
            hideMainInternal()
            hideSecondaryInternal()
        }
    }

    // 优先查找演示类别的非默认显示屏，否则取任意非默认显示屏
    fun findSecondaryDisplay(context: Context): Display? {
        // Returns null when no display service is available.
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return null
        // A non-default presentation display wins; otherwise the first non-default display of any
        // category is used.
        val presentationDisplays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        return presentationDisplays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
            ?: displayManager.displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
    }

    private fun showSecondaryInternal(context: Context) {
        // The display is looked up on each call; with none present the method returns and leaves
        // the secondary state untouched.
        val display = findSecondaryDisplay(context)
        if (display == null) {
            Log.d(TAG, "No secondary display detected; skip secondary retro filter overlay")
            return
        }
        try {
            // The display context gives a window manager that places windows on that display.
            val displayContext = context.createDisplayContext(display)
            val manager = displayContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            secWindowManager = manager

            // An existing view is only repainted, staying on the display where it was first added.
            if (secFilterOverlayView == null) {
                val view = RetroFilterView(displayContext).apply {
                    updatePattern(secCurrentType, secCurrentOpacity)
                }

                val overlayType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    @Suppress("DEPRECATION")
                    WindowManager.LayoutParams.TYPE_PHONE
                }

                val flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

                val params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    overlayType,
                    flags,
                    PixelFormat.TRANSLUCENT
                )

                manager.addView(view, params)
                secFilterOverlayView = view
                isSecShowing = true
                Log.d(
                    TAG,
                    "RetroFilterView attached natively by Launcher3DS to display ${display.displayId} ($secCurrentType, $secCurrentOpacity%)"
                )
            } else {
                secFilterOverlayView?.updatePattern(secCurrentType, secCurrentOpacity)
                isSecShowing = true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to attach RetroFilterView to secondary display", e)
            hideSecondaryInternal()
        }
    }

    private fun hideSecondaryInternal() {
        // Same removal rules as hideMainInternal: only an attached view is removed, and the state
        // is cleared in finally.
        secFilterOverlayView?.let { view ->
            try {
                if (view.isAttachedToWindow) {
                    secWindowManager?.removeView(view)
                }
                Log.d(TAG, "Secondary RetroFilterView detached by Launcher3DS")
            } catch (e: Throwable) {
                Log.w(TAG, "Error detaching secondary RetroFilterView", e)
            } finally {
                secFilterOverlayView = null
                isSecShowing = false
            }
        }
    }

    /**
     * valueOf needs an exact, case-sensitive constant name, so an input such as "scanline" falls
     * back to LCD_3X.
     */
    private fun parseFilterType(typeStr: String): FilterType {
        return try {
            FilterType.valueOf(typeStr)
        } catch (_: Exception) {
            FilterType.LCD_3X
        }
    }
}
