package com.example.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The studio website's logo: its address, and the copy cached in the app's files that the
 * notification centre and the service's persistent notification show.
 */
class LogoManager private constructor(context: Context) {

    private val logoFile = File(context.filesDir, LOGO_FILE_NAME)

    val logoUrl: StateFlow<String?> = MutableStateFlow(LOGO_URL).asStateFlow()

    private val _cachedLogoBitmap = MutableStateFlow<Bitmap?>(null)
    val cachedLogoBitmap = _cachedLogoBitmap.asStateFlow()

    init {
        // One download attempt per process: a failure leaves the logo null until the next start
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            _cachedLogoBitmap.value = readCachedLogo() ?: downloadLogo()
        }
    }

    fun getLogoBitmap(): Bitmap? = _cachedLogoBitmap.value ?: readCachedLogo()

    private fun readCachedLogo(): Bitmap? =
        if (logoFile.exists()) BitmapFactory.decodeFile(logoFile.path) else null

    private fun downloadLogo(): Bitmap? = try {
        val connection = URL(LOGO_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val bytes = connection.inputStream.use { it.readBytes() }
                // Only an image that decodes is cached
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { logoFile.writeBytes(bytes) }
            } else {
                null
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.w(TAG, "Logo download failed: ${e.message}")
        null
    }

    companion object {
        private const val TAG = "LogoManager"
        private const val LOGO_URL = "https://yogastudio.example/images/logo.png"
        private const val LOGO_FILE_NAME = "website_logo.png"
        private const val TIMEOUT_MS = 8000

        @Volatile
        private var INSTANCE: LogoManager? = null

        fun getInstance(context: Context): LogoManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: LogoManager(context.applicationContext).also { INSTANCE = it }
            }
    }
}
