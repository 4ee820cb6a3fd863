/*
 * Fills the shared Media3 video cache with the opening bytes of video URLs in the background, so a
 * player that later reads the same cache can start from stored data. Each preload call launches
 * one IO coroutine per URL, which is listed in activeJobs while it runs and moves to preloadedUrls
 * once preloadToCache returns normally. Between them, those two sets turn repeated requests for a
 * URL into no-ops. Cancellation works through the stored jobs, and release also cancels the scope
 * itself.
 */
package com.garnodor.dmsplus

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Video preloader that writes the first ~2MB of a video to the ExoPlayer cache.
 *
 * - Only caches the first segment (2MB)
 * - Supports cancellation per URL or for all preloads
 */
class VideoPreloader(private val context: Context) {

    private val TAG = "VideoPreloader"

    // Coroutine scope for preloading operations
    private val preloadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Track active preload jobs by URL
    private val activeJobs = ConcurrentHashMap<String, Job>()

    // Track URLs that have been preloaded
    private val preloadedUrls = ConcurrentHashMap.newKeySet<String>()

    // Number of bytes to preload per video
    private val preloadBytes = 2L * 1024 * 1024 // 2 MB

    // Singleton for app-wide access
    companion object {
        /**
         * Volatile makes a write to instance visible to other threads, so the unlocked first read
         * in getInstance sees a fully published object.
         */
        @Volatile
        private var instance: VideoPreloader? = null

        fun getInstance(context: Context): VideoPreloader {
            // The second null check inside the lock means two threads racing on first use still
            // build only one preloader. Later calls ignore their context argument.
            return instance ?: synchronized(this) {
                instance ?: VideoPreloader(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Start preloading a video URL into cache.
     * If already preloaded or preloading this URL, will skip (idempotent).
     *
     * @param url The video/master playlist URL to preload
     */
    fun preload(url: String) {
        // Skip if already preloaded or currently preloading
        if (preloadedUrls.contains(url) || activeJobs.containsKey(url)) {
            Log.d(TAG, "Skipping preload for $url (already preloaded or in progress)")
            return
        }

        Log.d(TAG, "Starting preload for: $url")

        // Because the scope uses SupervisorJob, one failing preload does not cancel its sibling
        // jobs. The job starts only once it is stored, so its finally always finds its entry.
        val job = preloadScope.launch(start = CoroutineStart.LAZY) {
            try {
                preloadToCache(url)
                // This line runs only when preloadToCache returns normally, so a failed or
                // cancelled URL stays unmarked and can be requested again.
                preloadedUrls.add(url)
                Log.d(TAG, "✅ Preload complete for: $url")
            } catch (e: CancellationException) {
                Log.d(TAG, "Preload cancelled for: $url")
            } catch (e: Exception) {
                Log.w(TAG, "Preload failed for $url: ${e.message}")
            } finally {
                // The entry is removed on every outcome, which lets a later preload of the same
                // URL pass the check above. Only this job's own entry goes, not a newer one's.
                activeJobs.remove(url, coroutineContext.job)
            }
        }

        activeJobs[url] = job
        job.start()
    }

    /**
     * Start a preload for each of the given URLs
     */
    fun preloadMultiple(urls: List<String>) {
        urls.forEach { url ->
            preload(url)
        }
    }

    /**
     * Cancel preloading for a specific URL
     */
    fun cancelPreload(url: String) {
        // Cancellation is cooperative, so a running write stops at its next progress callback. The
        // map entry is removed right away, so the URL can be preloaded again at once.
        activeJobs[url]?.cancel()
        activeJobs.remove(url)
    }

    /**
     * Cancel all active preloads
     */
    fun cancelAll() {
        activeJobs.values.forEach { it.cancel() }
        activeJobs.clear()
    }

    /**
     * Check if a URL has been preloaded
     */
    fun isPreloaded(url: String): Boolean {
        return preloadedUrls.contains(url)
    }

    /**
     * Clear preloaded URL tracking (not the actual cache)
     */
    fun clearTracking() {
        // Cached bytes stay on disk, but the next preload of a cleared URL runs the whole write
        // again.
        preloadedUrls.clear()
    }

    /**
     * Release all resources
     */
    fun release() {
        cancelAll()
        // Cancelling the scope ends any job launched after cancelAll cleared the map.
        preloadScope.cancel()
        preloadedUrls.clear()
    }

    /**
     * Internal: Preload the first preloadBytes bytes to ExoPlayer cache
     * Uses Media3 CacheDataSource to write to the app's video cache
     */
    private suspend fun preloadToCache(url: String) = withContext(Dispatchers.IO) {
        // Get the app's video cache (same one CustomVideoPlayerView uses)
        val cache = CustomVideoPlayerView.getCache(context)

        // Create HTTP data source factory
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(10_000)
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("DMSPlus-Android/1.0")

        // CacheDataSource that writes to cache
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(httpDataSourceFactory)

        // Reads go through the cache, and whatever is fetched from HTTP is written into it.
        val cacheDataSource = cacheDataSourceFactory.createDataSource()

        // Create DataSpec for first N bytes
        val dataSpec = DataSpec.Builder()
            .setUri(Uri.parse(url))
            .setLength(preloadBytes)
            .build()

        // Use CacheWriter to cache the data
        val cacheWriter = CacheWriter(
            cacheDataSource,
            dataSpec,
            ByteArray(65536), // Read-write buffer
        ) { requestLength, bytesCached, _ ->
            // Progress callback - check for cancellation
            if (!isActive) {
                // CacheWriter calls this listener as bytes arrive, so throwing here ends cache()
                // from within. The preload coroutine catches this as a cancellation.
                throw CancellationException("Preload cancelled")
            }
            Log.v(TAG, "Preload progress: $bytesCached / $requestLength bytes")
        }

        try {
            // The request covers bytes 0 to 2,097,152, or a shorter file's end, which is about 32
            // fills of the 65,536-byte buffer.
            cacheWriter.cache()
        } catch (e: IOException) {
            // A closed cache is not logged as a failure
            if (e.message?.contains("closed") == true) {
                // Cache was closed: ended as a cancellation, so the URL is not marked preloaded
                throw CancellationException("Cache closed")
            } else {
                // Any other IOException reaches the failure log in preload.
                throw e
            }
        }
    }
}
