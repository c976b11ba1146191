package core

import com.torverix.popplayer.ApiClient
import okhttp3.Call
import okhttp3.Request

/** Opens the guide that [GuideCache.guideUrl] names: [request] makes the request, [codec] the call. */
object GuideIndexLoader {
    @JvmField
    val codec = Codec

    object Codec {
        /** The call for [request] on the shared client. */
        fun newCall(request: Request): Call = ApiClient.newCall(request)
    }

    /** The request for the guide URL; throws IllegalArgumentException for an unusable URL. */
    @JvmStatic
    fun request(url: String): Request = ApiClient.request(url)
}
