package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.example.core.api.CrushApiClient
import com.example.core.navigation.CrushNavGraph
import com.example.core.notification.CrushNotificationManager
import com.example.ui.theme.CrushTheme
import com.example.ui.theme.ThemeManager

/**
 * Held as Compose state so a destination set from onNewIntent recomposes CrushNavGraph; it is
 * cleared through onDeepLinkConsumed, which also removes the intent's extra so that a recreated
 * activity does not read it again; so each destination is handled once.
 */
class MainActivity : ComponentActivity() {
    private var pendingNotificationDestination: String? by mutableStateOf(null)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        ThemeManager.init(this)
        CrushNotificationManager.initNotificationChannels(this)
        // Handle deep link destination passed in the launch intent
        val targetDestination = intent?.getStringExtra("extra_destination")
        // A missing or blank extra leaves any earlier pending destination in place.
        if (!targetDestination.isNullOrBlank()) {
            pendingNotificationDestination = targetDestination
        }
        // ── Coil ImageLoader ────
        // memory    = 25% of available heap
        // disk      = 5% of storage
        // crossfade = ON
        // hardware  = ON
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .okHttpClient(CrushApiClient.getOkHttpClient(this))
                .crossfade(true)
                .allowHardware(true)
                .allowRgb565(false)          // RGBA_8888
                .memoryCache {
                    // Both caches are built lazily by these lambdas on first use.
                    MemoryCache.Builder(this)
                        .maxSizePercent(0.25) // 25% heap
                        .build()
                }
                .diskCache {
                    DiskCache.Builder()
                        .directory(cacheDir.resolve("image_cache"))
                        .maxSizePercent(0.05) // 5% storage
                        .build()
                }
                .respectCacheHeaders(false)   // cache all images regardless of server headers
                .build()
        )
        // The image loader is installed before setContent so the first composed images already use
        // it; sharing the API OkHttp client sends image requests through AuthInterceptor too.
        setContent {
            CrushTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    CrushNavGraph(
                        pendingDeepLinkDestination = pendingNotificationDestination,
                        onDeepLinkConsumed = {
                            pendingNotificationDestination = null
                            intent?.removeExtra("extra_destination")
                        }
                    )
                }
            }
        }
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns this one instead of the launch intent.
        setIntent(intent)
        val targetDestination = intent.getStringExtra("extra_destination")
        if (!targetDestination.isNullOrBlank()) {
            pendingNotificationDestination = targetDestination
        }
    }
}
