/*
 * Lets the user turn a large on-screen digit in 90° steps until it reads upright, then stores that
 * angle and a done flag in shared preferences. Taps outside the bottom strip or any D-pad key
 * advance the angle; the bottom button or OK/Enter saves and closes, while Back closes without
 * saving. currentRotation is the single piece of state: every input path changes it,
 * applyRotationToView mirrors it onto the digit and hint, and confirmRotation persists it. The
 * companion helpers use the same preference file, so other code can read the result without
 * opening this screen.
 */
package com.obsavia.tvdisplay

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

/**
 * 方向校准 Activity
 * - 全屏显示编号，让用户调整屏幕方向
 * - 每次旋转 90°
 * - 触屏：点击屏幕旋转，底部按钮 = 确认方向并保存
 * - 遥控器：方向键 = 旋转；OK/回车键 = 确认方向并保存；返回键 = 取消
 */
class OrientationCalibrationActivity : Activity() {

    private lateinit var numberText: TextView
    private lateinit var hintText: TextView
    private lateinit var confirmBtn: Button
    private lateinit var prefs: SharedPreferences
    /**
     * Kept within 0..270 by the modulo-360 step used on every change; onCreate may replace it with
     * a previously saved value.
     */
    private var currentRotation = 0 // 当前旋转角度
    /**
     * Top edge of the confirm button in pixels, filled in once the window has focus and views have
     * been measured.
     */
    private var btnTopY = 0
    private lateinit var rootView: FrameLayout

    companion object {
        const val PREFS_NAME = "tv_display_prefs"
        const val KEY_SCREEN_ROTATION = "screen_rotation"
        const val KEY_CALIBRATION_DONE = "calibration_done_v2"
        private const val TAG = "OrientationCalib"

        /**
         * Returns 0 when nothing has been saved, so an uncalibrated screen is treated as
         * unrotated.
         */
        fun getScreenRotation(context: Context): Int {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_SCREEN_ROTATION, 0)
        }

        /**
         * Writes only the angle; unlike confirmRotation it leaves the calibration flag untouched,
         * so isCalibrated does not change.
         */
        fun saveScreenRotation(context: Context, rotation: Int) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_SCREEN_ROTATION, rotation).apply()
        }

        /**
         * Becomes true through confirmRotation, the only app code that writes this flag.
         */
        fun isCalibrated(context: Context): Boolean {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_CALIBRATION_DONE, false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 全屏，隐藏状态栏
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Chooses between the welcome hint and the short hint below; the welcome hint stays until
        // the first rotation.
        val isFirstTime = intent.getBooleanExtra("first_launch", false)

        // 根容器
        rootView = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        // 编号文字（居中，可旋转）
        numberText = TextView(this).apply {
            text = "1"
            setTextColor(Color.WHITE)
            textSize = 200f
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }
        rootView.addView(numberText)

        // 提示文字（检测触屏/遥控器模式）
        val hasTouch = packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN)
        hintText = TextView(this).apply {
            text = if (isFirstTime) {
                if (hasTouch)
                    "欢迎使用示例智慧屏！\n点击屏幕旋转数字，底部按钮确认方向"
                else
                    "欢迎使用示例智慧屏！\n遥控器方向键旋转数字，确认键保存方向"
            } else {
                if (hasTouch)
                    "点击屏幕旋转，底部按钮确认"
                else
                    "遥控器方向键旋转，确认键保存"
            }
            setTextColor(Color.GRAY)
            textSize = 22f
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                // A 200 px bottom margin lifts the hint above the 160 px tall button strip.
                bottomMargin = 200
            }
        }
        rootView.addView(hintText)

        // 底部确认按钮（触屏专用，有遥控器时也显示但可忽略）
        confirmBtn = Button(this).apply {
            text = "✓ 确认此方向"
            setTextColor(Color.BLACK)
            textSize = 28f
            setBackgroundColor(Color.argb(200, 255, 255, 255))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                160
            ).apply {
                gravity = Gravity.BOTTOM
            }
            stateListAnimator = null
        }
        rootView.addView(confirmBtn)

        // 触屏：点击按钮以外的区域旋转，底部按钮区域的事件交给按钮处理
        rootView.setOnTouchListener { _, event ->
            val isBottom = event.y > rootView.height - confirmBtn.height
            // isBottom marks a strip as tall as the confirm button; a down event there returns
            // false, so nothing rotates and the root does not claim the gesture, leaving it to the
            // button.
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    if (isBottom) return@setOnTouchListener false
                    // Advances clockwise with wrap-around, e.g. 270 becomes (270 + 90) % 360 = 0.
                    currentRotation = (currentRotation + 90) % 360
                    applyRotationToView()
                    // Consuming the down event lets the root keep receiving the rest of that
                    // gesture.
                    true
                }
                else -> !isBottom // 非底部区域消费其余事件
            }
        }
        confirmBtn.setOnClickListener {
            confirmRotation()
        }

        setContentView(rootView)

        // 初始显示（首次启动保留欢迎提示）
        if (!isFirstTime) applyRotationToView()

        // 如果之前有保存过方向，恢复
        val saved = prefs.getInt(KEY_SCREEN_ROTATION, -1)
        // The -1 default tells "never saved" apart from a saved 0; a saved angle replaces the
        // initial 0 and the view is refreshed again.
        if (saved >= 0) {
            currentRotation = saved
            applyRotationToView()
        }

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // View heights are known only after layout, which has happened by the time the window
        // gains focus; before that both heights read 0.
        if (hasFocus) {
            // rootView 是全屏的，底部按钮是它的子 view，对齐 gravity=BOTTOM
            // 所以按钮顶部 Y = rootViewHeight - buttonHeight
            btnTopY = rootView.height - confirmBtn.height
        }
    }

    /**
     * Turns only the digit view about its own centre, not the window, and rewrites the hint with
     * the current angle, replacing the text set in onCreate.
     */
    private fun applyRotationToView() {
        numberText.rotation = currentRotation.toFloat()
        val hasTouch = packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN)
        hintText.text = if (hasTouch)
            "当前旋转: ${currentRotation}° — 点屏幕旋转，底部按钮确认"
        else
            "当前旋转: ${currentRotation}° — 遥控器方向键旋转，确认键保存"
    }

    private fun confirmRotation() {
        // Angle and done flag go in one edit; apply() updates the in-memory values at once and
        // writes to disk in the background, so finish() does not wait.
        prefs.edit().putInt(KEY_SCREEN_ROTATION, currentRotation).putBoolean(KEY_CALIBRATION_DONE, true).apply()
        Toast.makeText(this, "方向已保存: ${currentRotation}°", Toast.LENGTH_SHORT).show()
        finish()
    }

    // 支持遥控器方向键调整（部分设备没有触屏）
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // 返回键取消校准，不保存
                finish()
                return true
            }
            // All four D-pad directions turn the same way, +90° with wrap-around, so four presses
            // return to the starting angle.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                currentRotation = (currentRotation + 90) % 360; applyRotationToView(); return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                currentRotation = (currentRotation + 90) % 360; applyRotationToView(); return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                currentRotation = (currentRotation + 90) % 360; applyRotationToView(); return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                currentRotation = (currentRotation + 90) % 360; applyRotationToView(); return true
            }
            // OK and Enter both save, matching the bottom button.
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                confirmRotation()
                return true
            }
        }
        // Other keys, such as volume, keep their default handling.
        return super.onKeyDown(keyCode, event)
    }
}
