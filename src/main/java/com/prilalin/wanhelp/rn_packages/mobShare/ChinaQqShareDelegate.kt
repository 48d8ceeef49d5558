/*
 * Implements QqShareDelegate on top of ShareSDK. shareToQQ validates the React Native parameter
 * map, then on the UI thread builds webpage ShareParams and hands them to the platform's share
 * call. The promise is settled immediately for bad input, a missing activity, a missing platform
 * or a thrown exception. Otherwise it is settled later by the listener from buildListener, which
 * maps onComplete, onError and onCancel to resolve or reject. resolveErrorCode turns a throwable's
 * message into one of four codes.
 */
package com.prilalin.wanhelp.rn_packages.mobShare

import android.util.Log

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.prilalin.wanhelp.R

import java.util.Locale

/**
 * 中国版 QQ 分享实现，基于 ShareSDK。
 */
internal class ChinaQqShareDelegate(
    private val reactContext: ReactApplicationContext
) : QqShareDelegate {

    override fun shareToQQ(shareParams: ReadableMap?, promise: Promise) {
        if (shareParams == null) {
            promise.reject("SHARE_INVALID_PARAMS", "QQ 分享参数不能为空")
            return
        }

        // Missing or null keys read as empty strings, so an absent, blank or whitespace-only title
        // or url fails the check below.
        val title = readOptionalString(shareParams, "title").trim()
        val url = readOptionalString(shareParams, "url").trim()

        if (title.isEmpty() || url.isEmpty()) {
            promise.reject("SHARE_INVALID_PARAMS", "QQ 分享：title 和 url 参数不能为空")
            return
        }

        val appId = "YOUR_QQ_APP_ID".trim()
        val appSecret = "YOUR_QQ_APP_SECRET".trim()

        if (appId.isEmpty() || appSecret.isEmpty()) {
            promise.reject("SHARE_UNAVAILABLE", "QQ 分享配置未完成")
            return
        }

        // The activity lookup and share run on the UI thread; the promise is settled inside this
        // block or later by the listener, not when shareToQQ returns.
        UiThreadUtil.runOnUiThread {
            val activity = reactContext.currentActivity
            if (activity == null || activity.isFinishing) {
                promise.reject("SHARE_UNAVAILABLE", "当前页面不可用，无法发起 QQ 分享")
                return@runOnUiThread
            }

            try {
                // The privacy submission is made before any ShareSDK platform lookup, tagged with
                // this method's name.
                MobPrivacyGrant.submitBefore("shareToQQ")
                val platform = ShareSDK.getPlatform(QQ.NAME)
                if (platform == null) {
                    promise.reject(
                        "SHARE_UNAVAILABLE",
                        "ShareSDK QQ 平台未初始化，无法分享"
                    )
                    return@runOnUiThread
                }

                val shareData = Platform.ShareParams().apply {
                    // 描述为空时使用标题兜底。
                    val description = readOptionalString(shareParams, "description").trim()
                    // Example: a description of "  " trims to empty, so the text becomes the
                    // title.
                    val text = if (description.isEmpty()) title else description
                    val thumbUrl = readOptionalString(shareParams, "thumbUrl").trim()
                    setTitle(title)
                    setUrl(url)
                    setText(text)
                    // 固定为网页分享类型。
                    setShareType(Platform.SHARE_WEBPAGE)
                    when {
                        thumbUrl.startsWith("http://") || thumbUrl.startsWith("https://") -> {
                            setImageUrl(thumbUrl)
                        }
                        thumbUrl.isNotEmpty() -> {
                            // 非网络地址时按本地路径透传给 ShareSDK。
                            setImagePath(thumbUrl)
                        }
                    }
                }
                shareData.setActivity(activity)

                platform.SSOSetting(false)
                // The listener is attached before share, so each outcome reaches this promise.
                platform.setPlatformActionListener(buildListener(promise))
                Log.d(QQ_SHARE_LOG_TAG, "shareToQQ start with ShareSDK appId=$appId url=$url")
                platform.share(shareData)
            } catch (error: Exception) {
                Log.e(QQ_SHARE_LOG_TAG, "shareToQQ failed", error)
                promise.reject("SHARE_FAILED", "QQ 分享失败: ${error.message}", error)
            }
        }
    }

    private fun buildListener(promise: Promise): PlatformActionListener {
        return object : PlatformActionListener {
            override fun onComplete(platform: Platform?, action: Int, data: HashMap<String, Any>?) {
                Log.d(QQ_SHARE_LOG_TAG, "shareToQQ onComplete action=$action data=$data")
                promise.resolve(true)
            }

            override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {
                val code = resolveErrorCode(throwable)
                // Only the not-installed code gets a localized message; other codes use the
                // throwable's message, or a default when it is null or blank.
                val message = if (code == "CLIENT_NOT_INSTALLED") {
                    buildClientNotInstalledMessage()
                } else {
                    throwable?.message?.takeIf { it.isNotBlank() } ?: "QQ 分享失败"
                }
                Log.e(QQ_SHARE_LOG_TAG, "shareToQQ onError action=$action code=$code message=$message", throwable)
                promise.reject(code, message, throwable)
            }

            override fun onCancel(platform: Platform?, action: Int) {
                Log.d(QQ_SHARE_LOG_TAG, "shareToQQ onCancel action=$action")
                promise.reject("SHARE_CANCELLED", "用户取消 QQ 分享")
            }
        }
    }

    /**
     * Formats share_client_not_installed with the localized share_app_name_qq string as its
     * argument.
     */
    internal fun buildClientNotInstalledMessage(): String {
        return reactContext.getString(
            R.string.share_client_not_installed,
            reactContext.getString(R.string.share_app_name_qq)
        )
    }

    /**
     * Matching runs on the lowercased message in branch order, and the first match wins. For
     * example, "Client Not Installed" becomes "client not installed", hits "not install" and
     * returns CLIENT_NOT_INSTALLED without trying later branches. A null throwable gives an empty
     * message and therefore SHARE_FAILED.
     */
    internal fun resolveErrorCode(error: Throwable?): String {
        val message = error?.message.orEmpty().lowercase(Locale.ROOT)
        return when {
            message.contains("clientnotexist") || message.contains("not install") ||
                message.contains("not_installed") || message.contains("未安装") -> "CLIENT_NOT_INSTALLED"
            message.contains("not registered") || message.contains("not found") || message.contains("200100") ||
                message.contains("未初始化平台") || message.contains("平台未初始化") -> "SHARE_UNAVAILABLE"
            message.contains("invalid") || message.contains("param") || message.contains("参数") -> "SHARE_INVALID_PARAMS"
            else -> "SHARE_FAILED"
        }
    }

    private fun readOptionalString(shareParams: ReadableMap, key: String): String {
        return if (shareParams.hasKey(key) && !shareParams.isNull(key)) {
            shareParams.getString(key).orEmpty()
        } else {
            ""
        }
    }
}
