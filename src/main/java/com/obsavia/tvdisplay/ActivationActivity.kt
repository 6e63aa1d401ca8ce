/*
 * The launcher. An activated device (one with a stored device code) goes straight on to the
 * display. Otherwise, after the first-launch orientation calibration, it shows the activation
 * code field over the wallpaper named by the server's system config; a code the server accepts
 * stores the device code and name and opens the display.
 */
package com.obsavia.tvdisplay

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * The views are bound only after the activation check, so they stay unset when onCreate hands over
 * to the display.
 */
class ActivationActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ActivationActivity"
    }

    /**
     * Set in onCreate right after setContentView.
     */
    private lateinit var tilActivationCode: TextInputLayout
    private lateinit var etActivationCode: TextInputEditText
    private lateinit var btnActivate: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored device code skips the layout entirely.
        if (TVDisplayApplication.getInstance().getDeviceCode().isNotEmpty()) {
            openDisplay()
            return
        }
        if (!OrientationCalibrationActivity.isCalibrated(this)) {
            // The calibration screen opens on top without finishing this one, so the activation
            // screen shows when calibration returns.
            startActivity(Intent(this, OrientationCalibrationActivity::class.java).putExtra("first_launch", true))
        }
        setContentView(R.layout.activity_activation)
        tilActivationCode = findViewById(R.id.til_activation_code)
        etActivationCode = findViewById(R.id.et_activation_code)
        btnActivate = findViewById(R.id.btn_activate)
        // Null text becomes an empty string, which activate rejects with the hint.
        btnActivate.setOnClickListener { activate(etActivationCode.text?.toString()?.trim() ?: "") }
        loadWallpaper(findViewById(R.id.iv_wallpaper))
    }

    private fun loadWallpaper(wallpaper: ImageView) {
        ApiClient.getSystemConfig { response ->
            val url = response?.data?.activationWallpaperUrl ?: return@getSystemConfig
            runOnUiThread {
                // The callback runs on ApiClient's thread and may arrive after this activity is
                // gone.
                if (!isDestroyed) Glide.with(this).load(ApiClient.resolveUrl(url)).into(wallpaper)
            }
        }
    }

    private fun activate(code: String) {
        if (code.isEmpty()) {
            tilActivationCode.error = getString(R.string.activation_hint)
            return
        }
        tilActivationCode.error = null
        // Disabled until the reply arrives, so only one request is sent at a time.
        btnActivate.isEnabled = false
        ApiClient.activate(code) { response ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                btnActivate.isEnabled = true
                val device = response?.data
                if (response?.code == 0 && device != null) {
                    // Once the device code is stored, the next launch goes straight to the display
                    // through the check in onCreate.
                    TVDisplayApplication.getInstance().saveDeviceInfo(device.deviceCode, device.deviceName)
                    Toast.makeText(this, R.string.activate_success, Toast.LENGTH_SHORT).show()
                    openDisplay()
                } else {
                    android.util.Log.w(TAG, "激活失败: ${response?.msg}")
                    tilActivationCode.error = getString(R.string.activate_failed)
                }
            }
        }
    }

    private fun openDisplay() {
        startActivity(Intent(this, DisplayActivity::class.java))
        // Finishing keeps back from returning to the activation screen.
        finish()
    }
}
