/*
 * Decides Media3 load retries: getRetryDelayMsFor takes the HTTP status from the exception, if
 * there is one, and retryDelayMs returns either a doubling delay or C.TIME_UNSET, which tells the
 * default policy not to retry.
 */
package com.torverix.popplayer

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Retries every network load up to [retries] times with doubling backoff, capped at
 * [MAX_DELAY_MS]. HTTP 4xx (other than 408 / 429) is treated as permanent and not retried.
 */
class PlayerRetryPolicy(
    private val retries: Int = MAX_RETRIES
) : DefaultLoadErrorHandlingPolicy(retries) {

    /**
     * Every data type gets the same count instead of the default per-type minimum.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int = retries

    override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val statusCode = (info.exception as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        return retryDelayMs(statusCode, info.errorCount)
    }

    companion object {
        const val MAX_RETRIES = 4
        private const val MAX_DELAY_MS = 15_000L

        fun isRetryableStatus(statusCode: Int?): Boolean {
            // Null means there was no HTTP status, such as a connection failure, and that case is
            // always retried.
            if (statusCode == null) return true
            return statusCode == 408 || statusCode == 429 || statusCode in 500..599
        }

        fun retryDelayMs(statusCode: Int?, errorCount: Int): Long {
            if (!isRetryableStatus(statusCode)) return C.TIME_UNSET
            // errorCount 1 gives 1000 ms, 2 gives 2000, 3 gives 4000, 4 gives 8000, and 5 or more
            // gives 16000, which is capped to 15000.
            val power = (errorCount - 1).coerceIn(0, MAX_RETRIES)
            return (1_000L shl power).coerceAtMost(MAX_DELAY_MS)
        }
    }
}
