/*
 * Runs one file download through Android's DownloadManager and reports its progress to four caller
 * callbacks. start enqueues the request and creates one DownloadObserver per download id. That
 * observer is registered as a ContentObserver on the app's downloads and is also posted as a
 * Runnable that re-polls itself every second on the main looper. Each poll reads status, reason
 * and byte counts and calls onStarted once, onProgress, then onSuccess with a file path or
 * onFailed with a system or negative custom code. The observers map is the shared registry: stop
 * removes the entry, marks the observer finished, drops queued polls and unregisters it, so later
 * polls do nothing.
 */
package cn.galritra.util

import android.app.DownloadManager
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import cn.galritra.common.log.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * 使用系统 DownloadManager 下载文件。
 */
class SystemDownloader(private val ctx: Context) {

    /**
     * The custom error codes are negative, so they cannot collide with DownloadManager's
     * 1000-range errors, its small pause reasons or the 400..599 HTTP branch of describeReason.
     */
    companion object {
        private const val TAG = "SystemDownloader"
        /** 持续处于等待网络/等待wifi 状态达到该时长则终止并移除系统下载任务 */
        private const val NETWORK_WAIT_TIMEOUT_MS = 30_000L
        /** 轮询 DownloadManager 的间隔 */
        private const val QUERY_INTERVAL_MS = 1_000L
        /** 下载记录连续查不到达到该时长后才判失败 */
        private const val MISSING_RECORD_CONFIRM_MS = 5_000L

        /** 等待网络超时（记录被 remove） */
        const val ERROR_NETWORK_WAIT_TIMEOUT = -1001

        /** 下载记录连续确认不存在 */
        const val ERROR_DOWNLOAD_RECORD_MISSING = -1003

        /**
         * DownloadManager 的状态码与自定义错误码的描述。
         * 相关系统状态码：
         * 1000 未知错误
         * 1001 读写目标文件异常
         * 1002 HTTP状态码不支持
         * 1004 HTTP数据传输异常
         * 1005 重定向次数过多
         * 1006 存储空间不足
         * 1007 存储设备不存在
         * 1008 无法继续断点下载
         *
         * 等待状态（reason）：
         * 1 等待重试
         * 2 等待网络
         * 3 等待 Wi‑Fi
         */
        fun describeReason(reason: Int): String = when (reason) {
            // Pause reasons and failure reasons share this one table; for example, 2 from a paused
            // task maps to waiting for network, and 1006 from a failed task maps to insufficient
            // space.
            0 -> "None"
            DownloadManager.PAUSED_WAITING_TO_RETRY -> "System downloader is waiting to retry"
            DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Waiting for an available network"
            DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Waiting for a Wi-Fi network"
            DownloadManager.PAUSED_UNKNOWN -> "System downloader paused for an unknown reason"
            DownloadManager.ERROR_UNKNOWN -> "Unknown system downloader error"
            DownloadManager.ERROR_FILE_ERROR -> "Failed to read or write the destination file"
            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "Server returned an unsupported HTTP status code"
            DownloadManager.ERROR_HTTP_DATA_ERROR -> "HTTP data transfer failed"
            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "Too many download URL redirects"
            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Insufficient storage space"
            DownloadManager.ERROR_DEVICE_NOT_FOUND -> "External storage device not found"
            DownloadManager.ERROR_CANNOT_RESUME -> "System downloader cannot resume the download"
            ERROR_NETWORK_WAIT_TIMEOUT -> "Timed out waiting for an available network; check the tablet's Internet access"
            // The named constants are matched before the range check, so 404 becomes "Server
            // returned HTTP 404", while an unlisted value such as 7 falls to the generic reason
            // text.
            ERROR_DOWNLOAD_RECORD_MISSING -> "System download record not found"
            in 400..599 -> "Server returned HTTP $reason"
            else -> "System downloader error, reason=$reason"
        }
    }

    private val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /** 在主线程轮询下载状态 */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 当前正在跟踪的系统下载任务 */
    private val observers = ConcurrentHashMap<Long, DownloadObserver>()

    /**
     * 开始下载。
     * @param url 完整 HTTP 下载地址
     * @param outputName 输出文件名
     * @param subDir 目标目录（相对于 Download/）
     */
    fun start(
        url: String,
        outputName: String,
        subDir: String,
        onProgress: OnProgress,
        onSuccess: OnSuccess,
        onFailed: OnFailed,
        onStarted: OnStarted,
    ): Long {
        // 创建系统下载请求，允许移动网络/漫游，并直接写入公共 Download 目录。
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            // Permitting metered and roaming networks stops the system from parking the task in
            // the Wi-Fi queue; checkNetworkWaitingTimeout would turn that pause into a failure
            // after 30 s.
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            // The path is relative to the public Download folder; for example, subDir "apk" with
            // outputName "a.bin" is written to Download/apk/a.bin, and the same name is the
            // notification title.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$subDir/${outputName}")
            setTitle(outputName)
        }

        // enqueue 返回系统侧 downloadId，后续取消/失败回调都用它反查任务状态。
        val id = dm.enqueue(request)
        // A single instance serves as both the change listener and the polling Runnable, so both
        // paths share one set of timers and flags.
        val downloadObserver = DownloadObserver(id, onProgress, onSuccess, onFailed, onStarted)

        try {
            // With descendants enabled, a change to any of the app's downloads triggers a query;
            // the query is still filtered to this id, so unrelated changes only cost one lookup.
            ctx.contentResolver.registerContentObserver(
                Uri.parse("content://downloads/my_downloads"),
                true,
                downloadObserver
            )
        } catch (e: Exception) {
            // 系统已经创建下载任务，但观察者没挂上；移除任务，避免留下不可控的系统后台下载。
            runCatching { dm.remove(id) }
            throw e
        }
        // The entry is added only after registration succeeds; run keeps re-posting only while
        // this entry exists.
        observers[id] = downloadObserver

        Logger.i(TAG, "System download enqueued, id=$id, outputName=$outputName, url=$url")

        // 在主线程立即开始轮询
        mainHandler.post(downloadObserver)
        return id
    }

    /**
     * 取消指定系统下载任务，并移除已创建的系统下载记录。
     */
    fun cancel(id: Long) {
        // Posting to the main thread keeps removal and detaching from interleaving with
        // queryStatus. A user cancel never reaches onFailed, because stop calls no callback.
        mainHandler.post {
            dm.remove(id)
            stop(id)
        }
    }

    /**
     * 取消监听：用于失败、成功或用户取消。
     */
    private fun stop(id: Long) {
        // observers.remove 为原子操作，避免重复 stop。
        val observer = observers.remove(id) ?: return
        // removeCallbacks only drops this Runnable, not the lambdas posted by onChange; the
        // finished flag is what makes those queued queries return early.
        observer.markFinished()
        // 阻止已投递的轮询在移除后继续执行
        mainHandler.removeCallbacks(observer)
        // A failure to unregister is logged and not rethrown, so the map entry and the flag stay
        // cleared.
        runCatching { ctx.contentResolver.unregisterContentObserver(observer) }
            .onFailure { Logger.e(TAG, "Failed to unregister system download observer, id=$id", it) }
    }

    /**
     * 监听系统 DownloadManager 的状态变化。
     */
    private inner class DownloadObserver(
        private val id: Long,
        private val onProgress: OnProgress,
        private val onSuccess: OnSuccess,
        private val onFailed: OnFailed,
        private val onStarted: OnStarted,
    ) : ContentObserver(mainHandler), Runnable {
        @Volatile
        private var finished = false
        private var startedSent = false
        /**
         * Starting at -1 guarantees that the first successful query logs a state line.
         */
        private var lastStatus = -1
        private var lastReason = 0
        /**
         * 0 means the wait timer is not running; the first qualifying poll stores the current
         * time.
         */
        private var networkWaitStartTime = 0L
        private var missingRecordStartTime = 0L

        override fun onChange(selfChange: Boolean) {
            // 转到主线程查询状态
            mainHandler.post { queryStatus() }
        }

        override fun run() {
            queryStatus()
            // The map is checked as well as the flag, so a stop triggered from outside also ends
            // the polling chain.
            if (!finished && observers.containsKey(id)) {
                mainHandler.postDelayed(this, QUERY_INTERVAL_MS)
            }
        }

        fun markFinished() {
            finished = true
        }

        /**
         * 查询一次 DownloadManager 任务状态并回调上层。
         */
        private fun queryStatus() {
            if (finished) return
            val query = DownloadManager.Query().setFilterById(id)
            try {
                // A null cursor also goes to handleMissingRecord. The return inside use exits
                // queryStatus, so the ?: branch handles only the null case.
                dm.query(query)?.use { cursor ->
                    if (!cursor.moveToFirst()) {
                        // query 瞬时 EMPTY 时不要立即判定失败，延迟确认后再上报。
                        handleMissingRecord()
                        return
                    }
                    // 查询到记录，重置记录缺失计时器
                    missingRecordStartTime = 0L

                    val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    // COLUMN_REASON：暂停时为暂停原因（如等待网络或等待 wifi），失败时为错误码
                    val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    // The state is logged only when status or reason changes, not on every
                    // one-second poll.
                    if (status != lastStatus || reason != lastReason) {
                        Logger.i(
                            TAG,
                            "System download state changed, id=$id, status=${statusName(status)}, reason=$reason(${describeReason(reason)}), bytes=$downloaded, total=$total"
                        )
                        lastStatus = status
                        lastReason = reason
                    }

                    // 根据状态分别处理
                    when (status) {
                        // A pending task reports started but no progress, because no bytes have
                        // been counted yet.
                        DownloadManager.STATUS_PENDING -> sendStartedOnce(total)
                        DownloadManager.STATUS_RUNNING -> {
                            sendStartedOnce(total)
                            // 网络已经连接上，需要重置网络等待开始时间
                            postProgress(downloaded, total)
                            // Running means the network is usable again, so an earlier wait period
                            // must not carry over.
                            resetNetworkWaitTimer()
                        }
                        DownloadManager.STATUS_PAUSED -> {
                            sendStartedOnce(total)
                            postProgress(downloaded, total)
                            // 检查网络等待状态超时
                            checkNetworkWaitingTimeout(reason)
                        }
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            // COLUMN_LOCAL_URI can be null, and orEmpty turns that into "", which
                            // resolveLocalPath passes back as an empty path.
                            val localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)).orEmpty()
                            Logger.i(TAG, "System download completed, id=$id, bytes=$downloaded, total=$total, uri=$localUri")
                            finishSuccess(localUri)
                        }
                        DownloadManager.STATUS_FAILED -> {
                            // 收到了错误状态码：报告错误给上层调用者
                            finishFailed(reason)
                        }
                    }
                } ?: handleMissingRecord()
            } catch (e: Exception) {
                // Query errors are only logged; run re-posts regardless, so polling retries on the
                // next tick.
                Logger.e(TAG, "Failed to query system download state, id=$id", e)
            }
        }

        /**
         * 只在首次出现 PENDING/RUNNING/PAUSED 状态时回调一次任务开始。
         */
        private fun sendStartedOnce(total: Long) {
            // total is whatever the size column holds at first sight, which may not yet be the
            // final size.
            if (startedSent) return
            startedSent = true

            runCatching { onStarted.onStarted(total) }
                .onFailure { Logger.e(TAG, "Failed to handle system download start callback, id=$id", it) }
        }

        /**
         * 向上层发送进度更新。
         */
        private fun postProgress(downloaded: Long, total: Long) {
            // Exceptions thrown by callbacks are caught here so that a faulty listener cannot stop
            // polling or skip the terminal callbacks.
            runCatching { onProgress.onProgress(downloaded, total) }
                .onFailure { Logger.e(TAG, "Failed to handle system download progress callback, id=$id", it) }
        }

        /**
         * 成功完成后取消监听并把系统 URI 转换为业务可用的本地路径。
         */
        private fun finishSuccess(localUri: String) {
            // Setting finished before stop and the callback means success is delivered once, even
            // if another queued query runs afterwards.
            if (finished) return
            finished = true
            val file = resolveLocalPath(localUri)
            stop(id)

            runCatching { onSuccess.onSuccess(file) }
                .onFailure { Logger.e(TAG, "Failed to handle system download success callback, id=$id", it) }
        }

        /**
         * 失败后取消监听并返回失败原因（含自定义错误码）。
         * @param removeSystemTask true 时同时 remove 系统下载记录
         */
        private fun finishFailed(reason: Int, removeSystemTask: Boolean = false) {
            // Only the two custom timeouts pass removeSystemTask as true; failures reported by the
            // system leave their record in DownloadManager.
            if (finished) return
            finished = true
            val message = describeReason(reason)
            Logger.e(TAG, "System download failed, id=$id, reason=$reason, message=$message")
            if (removeSystemTask) {
                runCatching { dm.remove(id) }
                    .onFailure { Logger.e(TAG, "Failed to remove timed-out download, id=$id", it) }
            }
            stop(id)

            runCatching { onFailed.onFailed(reason) }
                .onFailure { Logger.e(TAG, "Failed to handle system download failure callback, id=$id", it) }
        }

        /**
         * 把系统返回的 file:// URI 转成业务层使用的本地文件路径。
         */
        private fun resolveLocalPath(url: String): String {
            if (url.isBlank()) return ""
            return runCatching { Uri.parse(url).path.orEmpty() }.getOrDefault("")
        }

        /**
         * 系统下载状态转可读文本。
         */
        private fun statusName(status: Int): String = when (status) {
            DownloadManager.STATUS_PENDING -> "PENDING"
            DownloadManager.STATUS_RUNNING -> "RUNNING"
            DownloadManager.STATUS_PAUSED -> "PAUSED"
            DownloadManager.STATUS_SUCCESSFUL -> "SUCCESSFUL"
            DownloadManager.STATUS_FAILED -> "FAILED"
            else -> "UNKNOWN($status)"
        }

        /**
         * 检查网络等待状态是否超时，超时则取消任务并上报错误。
         * 持续处于 WAITING_FOR_NETWORK/QUEUED_FOR_WIFI 达到 NETWORK_WAIT_TIMEOUT_MS 后终止任务。
         */
        private fun checkNetworkWaitingTimeout(reason: Int) {
            val now = System.currentTimeMillis()
            if (reason != DownloadManager.PAUSED_WAITING_FOR_NETWORK
                && reason != DownloadManager.PAUSED_QUEUED_FOR_WIFI
            ) {
                // Other pause reasons, such as waiting to retry, reset the timer, so only an
                // unbroken stretch of network or Wi-Fi waiting counts.
                resetNetworkWaitTimer()
                return
            }

            if (networkWaitStartTime == 0L) {
                networkWaitStartTime = now
                return
            }

            // With one-second polls, a wait first seen at t=0 fails on the first poll where 30000
            // ms or more has passed, and the system task is removed too.
            if (now - networkWaitStartTime >= NETWORK_WAIT_TIMEOUT_MS) {
                // 超时后同时 remove 系统下载记录
                finishFailed(ERROR_NETWORK_WAIT_TIMEOUT, removeSystemTask = true)
            }
        }

        /** 非等待网络状态时重置网络等待计时 */
        private fun resetNetworkWaitTimer() {
            networkWaitStartTime = 0L
        }

        /**
         * 查询不到下载记录时启动/检查缺失计时器，超时后上报 [ERROR_DOWNLOAD_RECORD_MISSING]。
         * 首次查不到仅记录时间，不立即上报失败。
         */
        private fun handleMissingRecord() {
            val now = System.currentTimeMillis()
            // The first empty result only records the time, because a query can briefly return no
            // row.
            if (missingRecordStartTime == 0L) {
                missingRecordStartTime = now
                return
            }

            // A record still missing 5000 ms after the first miss, about five polls later, is
            // reported as ERROR_DOWNLOAD_RECORD_MISSING, and any leftover system entry is removed.
            if (now - missingRecordStartTime >= MISSING_RECORD_CONFIRM_MS) {
                finishFailed(ERROR_DOWNLOAD_RECORD_MISSING, removeSystemTask = true)
            }
        }
    }
}
