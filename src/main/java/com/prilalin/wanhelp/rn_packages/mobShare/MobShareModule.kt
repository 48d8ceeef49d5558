/*
 * Bridges React Native calls to third-party login and sharing, mostly through ShareSDK, returning
 * every outcome through the JS promise passed in. Each ShareSDK path follows the same order: check
 * the ReadableMap input, call MobPrivacyGrant.submitBefore with an action label, get a Platform by
 * name, build ShareParams, assign a PlatformActionListener, then start the asynchronous action.
 * The listener turns onComplete, onError and onCancel into resolve or reject. Result HashMaps are
 * converted to bridge maps by putValueToWritableMap and pushValueToWritableArray, which call each
 * other for nested data. QQ sharing goes to a delegate, official WeChat login goes to
 * WechatAuthCoordinator, and Messenger opens a URL scheme intent without ShareSDK.
 */
package com.prilalin.wanhelp.rn_packages.mobShare

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log

import cn.sharesdk.facebook.Facebook
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.google.GooglePlus
import cn.sharesdk.line.Line
import cn.sharesdk.system.email.Email
import cn.sharesdk.twitter.Twitter
import cn.sharesdk.wechat.favorite.WechatFavorite
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments
import cn.sharesdk.whatsapp.WhatsApp

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.mob.MobSDK
import com.prilalin.wanhelp.R

import java.net.URLEncoder

/**
 * Mob Share 模块
 * 用于处理分享和授权相关功能，基于 ShareSDK 实现
 */
class MobShareModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Built once per module instance from the factory; shareToQQ passes its arguments straight to
     * this delegate.
     */
    private val qqShareDelegate = QqShareDelegateFactory.create(reactContext)
    private val googleAuthDelegate = GoogleAuthDelegateFactory.create(reactContext)
    private val facebookClientPackages = listOf("com.facebook.katana", "com.facebook.lite")

    /**
     * Formats the share_client_not_installed resource with the localized app name as its argument.
     * shareToMessenger uses the result when no activity can handle the Messenger scheme.
     */
    private fun buildClientNotInstalledMessage(appNameResId: Int): String {
        val appName = reactApplicationContext.getString(appNameResId)
        return reactApplicationContext.getString(R.string.share_client_not_installed, appName)
    }

    /**
     * 返回模块名称，用于在 React Native 中引用这个模块
     */
    override fun getName(): String {
        // React Native exposes the module to JS under this string, so it must match the name the
        // JS side looks up.
        return "MobShareBridge"
    }

    /**
     * Passes the user's consent choice to MobSDK and resolves true once that call returns; the
     * promise carries nothing back from MobSDK.
     */
    @ReactMethod
    fun uploadPrivacyPermissionStatus(isAgree: Boolean, promise: Promise) {
        Log.d("ShareSDK", "uploadPrivacyPermissionStatus: $isAgree")
        // 使用 submitPolicyGrantResult 提交隐私协议授权结果
        MobSDK.submitPolicyGrantResult(isAgree)
        promise.resolve(true)
    }

    /**
     * Numeric platform codes sent by the JS caller. authorize turns them into ShareSDK names
     * through getPlatformNameByType; PLATFORM_UNKNOWN has no mapping there, so authorize rejects
     * it.
     */
    companion object {
        const val PLATFORM_UNKNOWN = 0
        const val PLATFORM_TWITTER = 1
        const val PLATFORM_FACEBOOK = 10
        const val PLATFORM_GOOGLE_PLUS = 14
        const val PLATFORM_EMAIL = 18
        const val PLATFORM_WECHAT = 22
        const val PLATFORM_WECHAT_MOMENTS = 23
        const val PLATFORM_WECHAT_PLATFORM = 997
        const val PLATFORM_WECHAT_FAVORITE = 37
        const val PLATFORM_FACEBOOK_MESSENGER = 46
        const val PLATFORM_LINE = 42
        const val PLATFORM_WHATSAPP = 43
        const val PLATFORM_APPLE = 61
        const val PLATFORM_FACEBOOK_ACCOUNT = 58
    }

    /**
     * Several codes collapse onto one name: PLATFORM_WECHAT and PLATFORM_WECHAT_PLATFORM both give
     * Wechat.NAME, and FACEBOOK, FACEBOOK_MESSENGER and FACEBOOK_ACCOUNT all give Facebook.NAME.
     * Any code not listed, including 0, returns null.
     */
    private fun getPlatformNameByType(platformType: Int): String? {
        return when (platformType) {
            PLATFORM_WECHAT -> Wechat.NAME
            PLATFORM_WECHAT_PLATFORM -> Wechat.NAME
            PLATFORM_WECHAT_MOMENTS -> WechatMoments.NAME
            PLATFORM_WECHAT_FAVORITE -> WechatFavorite.NAME
            PLATFORM_FACEBOOK -> Facebook.NAME
            PLATFORM_TWITTER -> Twitter.NAME
            PLATFORM_LINE -> Line.NAME
            PLATFORM_WHATSAPP -> WhatsApp.NAME
            PLATFORM_GOOGLE_PLUS -> GooglePlus.NAME
            PLATFORM_EMAIL -> Email.NAME
            PLATFORM_FACEBOOK_MESSENGER -> Facebook.NAME
            PLATFORM_FACEBOOK_ACCOUNT -> Facebook.NAME
            // A literal name rather than an SDK class constant; authorize passes it to
            // ShareSDK.getPlatform, and a null instance there rejects with PLATFORM_NOT_FOUND.
            PLATFORM_APPLE -> "Apple"
            else -> null
        }
    }

    /**
     * 第三方授权登录
     * @param platformType 第三方平台类型
     * @param settings 授权设置参数（仅用于日志）
     * @param promise 返回授权结果
     */
    @ReactMethod
    fun authorize(platformType: Int, settings: ReadableMap?, promise: Promise) {
        // The lookup runs first, so an unsupported code is rejected with INVALID_PLATFORM before
        // the WeChat routing, the privacy submission or any SDK call.
        val platformName = getPlatformNameByType(platformType)
        if (platformName == null) {
            promise.reject("INVALID_PLATFORM", "不支持的平台类型: $platformType")
            return
        }

        // Code 997 maps to the same name as 22 but bypasses ShareSDK: the promise is handed to
        // WechatAuthCoordinator and this method does nothing more with it.
        if (platformType == PLATFORM_WECHAT_PLATFORM) {
            Log.d("ShareSDK", "authorize route to official WXApi platformType=$platformType")
            WechatAuthCoordinator.startAuthorization(reactApplicationContext, promise)
            return
        }

        Log.d(
            "ShareSDK",
            "authorize start platformType=$platformType platformName=$platformName settings=${settings?.toHashMap()}"
        )


        // Called before ShareSDK.getPlatform, as in every ShareSDK path in this module; the label
        // records which action triggered the submission.
        MobPrivacyGrant.submitBefore("authorize:$platformName")

        // 获取对应平台的 Platform 实例
        val platform: Platform? = ShareSDK.getPlatform(platformName)
        if (platform == null) {
            promise.reject("PLATFORM_NOT_FOUND", "平台实例获取失败: $platformName")
            return
        }

        platform.SSOSetting(false)

        // 设置授权监听器
        platform.platformActionListener = object : PlatformActionListener {
            // Reads the credentials from the outer platform's db, not from the completedPlatform
            // argument. The result has platform, token, userId, userName and userIcon, plus
            // rawData converted from res; a null res gives rawData null.
            override fun onComplete(completedPlatform: Platform?, action: Int, res: HashMap<String, Any>?) {
                Log.d("ShareSDK", "authorize onComplete platform=$platformName")
                val db = platform.db
                val result = Arguments.createMap()
                result.putString("platform", platformName)
                result.putString("token", db.token)
                result.putString("userId", db.userId)
                result.putString("userName", db.userName)
                result.putString("userIcon", db.userIcon)
                putValueToWritableMap(result, "rawData", res)
                promise.resolve(result)
            }

            // The message falls back to a fixed text when the throwable or its message is null;
            // the throwable itself is still attached to the rejection.
            override fun onError(failedPlatform: Platform?, action: Int, throwable: Throwable?) {
                Log.e("ShareSDK", "authorize onError platform=$platformName: ${throwable?.message}")
                promise.reject("AUTH_FAILED", throwable?.message ?: "授权失败", throwable)
            }

            override fun onCancel(cancelledPlatform: Platform?, action: Int) {
                Log.d("ShareSDK", "authorize onCancel platform=$platformName")
                promise.reject("AUTH_CANCELLED", "授权已取消")
            }
        }

        // An existing valid session is removed before authorize, so the values read from db in
        // onComplete come from this login attempt.
        if (platform.isAuthValid) {
            platform.removeAccount(true)
            Log.d("ShareSDK", "authorize removeAccount platform=$platformName")
        }

        // 授权所需权限
        val permissions = arrayOf("user_info", "login_id")

        Log.d(
            "ShareSDK",
            "authorize invoke platform.authorize platform=$platformName permissions=${permissions.joinToString()} skipClientValidityCheck=true"
        )
        // Returns without waiting; the outcome arrives only through the listener, which is why the
        // listener is assigned above before this call.
        platform.authorize(permissions)
    }

    /**
     * 将对象值放入 WritableMap
     */
    private fun putValueToWritableMap(map: WritableMap, key: String, value: Any?) {
        // Dispatches on the runtime type. Types not listed fall to toString: a Long 5 fails the
        // Int check and is stored as the string "5", and a Float is stored as a string in the same
        // way.
        when (value) {
            is String -> map.putString(key, value)
            is Int -> map.putInt(key, value)
            is Boolean -> map.putBoolean(key, value)
            is Double -> map.putDouble(key, value)
            is Map<*, *> -> {
                // Entries whose key is not a String are skipped without notice; for example
                // {1:"a", "b":2} becomes {"b":2}.
                val nestedMap = Arguments.createMap()
                value.forEach { (k, v) ->
                    if (k is String) {
                        putValueToWritableMap(nestedMap, k, v)
                    }
                }
                map.putMap(key, nestedMap)
            }
            is List<*> -> {
                // List items go through pushValueToWritableArray, which mirrors these branches for
                // arrays.
                val array = Arguments.createArray()
                value.forEach { item ->
                    pushValueToWritableArray(array, item)
                }
                map.putArray(key, array)
            }
            // A null value writes an explicit null under the key instead of leaving the key out.
            null -> map.putNull(key)
            else -> map.putString(key, value.toString())
        }
    }

    /**
     * 将对象值放入 WritableArray
     */
    private fun pushValueToWritableArray(array: WritableArray, value: Any?) {
        // Array counterpart of putValueToWritableMap with the same type rules. Nested maps call
        // back into putValueToWritableMap, so data of any depth alternates between the two
        // functions.
        when (value) {
            is String -> array.pushString(value)
            is Int -> array.pushInt(value)
            is Boolean -> array.pushBoolean(value)
            is Double -> array.pushDouble(value)
            is Map<*, *> -> {
                val nestedMap = Arguments.createMap()
                value.forEach { (k, v) ->
                    if (k is String) {
                        putValueToWritableMap(nestedMap, k, v)
                    }
                }
                array.pushMap(nestedMap)
            }
            is List<*> -> {
                val nestedArray = Arguments.createArray()
                value.forEach { item ->
                    pushValueToWritableArray(nestedArray, item)
                }
                array.pushArray(nestedArray)
            }
            null -> array.pushNull()
            else -> array.pushString(value.toString())
        }
    }

    /**
     * 分享到微信好友
     * @param shareParams 分享参数（title, description, thumbUrl, url 等）
     * @param promise 返回分享结果
     */
    @ReactMethod
    fun shareToWechatFriend(shareParams: ReadableMap?, promise: Promise) {
        // title and url are required. description and thumbUrl are optional and passed on as read,
        // including null.
        Log.d("ShareSDK", "shareToWechatFriend: $shareParams")
        if (shareParams == null) {
            promise.reject("INVALID_PARAMS", "分享参数不能为空")
            return
        }

        // 获取微信Platform实例
        MobPrivacyGrant.submitBefore("shareToWechatFriend")
        val platform: Platform? = ShareSDK.getPlatform(Wechat.NAME)
        if (platform == null) {
            promise.reject("PLATFORM_NOT_FOUND", "平台实例获取失败: Wechat")
            return
        }

        // 创建分享参数
        val shareParams = Platform.ShareParams().apply {
            // Inside this initializer, shareParams still refers to the ReadableMap parameter; the
            // new local of the same name only takes effect after its declaration.
            val title = shareParams.getString("title")
            val url = shareParams.getString("url")
            if (title.isNullOrEmpty() || url.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "微信好友分享：title和url参数不能为空")
                // apply is inline, so this return leaves shareToWechatFriend itself: after the
                // rejection, no listener is set and share is never called.
                return
            }
            setTitle(title)
            setUrl(url)
            setText(shareParams.getString("description"))
            setImageUrl(shareParams.getString("thumbUrl"))
            // 设置为网页分享类型
            shareType = Platform.SHARE_WEBPAGE
        }

        // 设置分享监听器
        platform.platformActionListener = object : PlatformActionListener {
            // The SDK result is wrapped under the key "result"; a null res gives {result: null}.
            override fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?) {
                val result = Arguments.createMap()
                putValueToWritableMap(result, "result", res)
                promise.resolve(result)
            }

            override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {
                Log.e("ShareSDK", "shareToWechatFriend onError: ${throwable?.message}")
                promise.reject("SHARE_FAILED", throwable?.message ?: "分享失败", throwable)
            }

            override fun onCancel(platform: Platform?, action: Int) {
                promise.reject("SHARE_CANCELLED", "分享已取消")
            }
        }

        // 执行分享
        platform.share(shareParams)
    }

    /**
     * Same flow and validation as shareToWechatFriend, but it targets WechatMoments and uses its
     * own error label.
     */
    @ReactMethod
    fun shareToWechatMoments(shareParams: ReadableMap?, promise: Promise) {
        Log.d("ShareSDK", "shareToWechatMoments: $shareParams")
        if (shareParams == null) {
            promise.reject("INVALID_PARAMS", "分享参数不能为空")
            return
        }

        // 获取微信Platform实例
        MobPrivacyGrant.submitBefore("shareToWechatMoments")
        val platform: Platform? = ShareSDK.getPlatform(WechatMoments.NAME)
        if (platform == null) {
            promise.reject("PLATFORM_NOT_FOUND", "平台实例获取失败: WechatMoments")
            return
        }

        // 创建分享参数
        val shareParams = Platform.ShareParams().apply {
            val title = shareParams.getString("title")
            val url = shareParams.getString("url")
            if (title.isNullOrEmpty() || url.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "微信朋友圈分享：title和url参数不能为空")
                return
            }
            setTitle(title)
            setUrl(url)
            setText(shareParams.getString("description"))
            setImageUrl(shareParams.getString("thumbUrl"))
            // 设置为网页分享类型
            shareType = Platform.SHARE_WEBPAGE
        }

        // 设置分享监听器
        platform.platformActionListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?) {
                val result = Arguments.createMap()
                putValueToWritableMap(result, "result", res)
                promise.resolve(result)
            }

            override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {
                Log.e("ShareSDK", "shareToWechatMoments onError: ${throwable?.message}")
                promise.reject("SHARE_FAILED", throwable?.message ?: "分享失败", throwable)
            }

            override fun onCancel(platform: Platform?, action: Int) {
                promise.reject("SHARE_CANCELLED", "分享已取消")
            }
        }

        // 执行分享
        platform.share(shareParams)
    }

    /**
     * Arguments are passed unchanged to the delegate; this module does no checking of its own for
     * QQ.
     */
    @ReactMethod
    fun shareToQQ(shareParams: ReadableMap?, promise: Promise) {
        qqShareDelegate.shareToQQ(shareParams, promise)
    }

    /**
     * 分享到Facebook
     * @param shareParams 分享参数（title, description, url 等）
     * @param promise 返回分享结果
     */
    @ReactMethod
    fun shareToFacebook(shareParams: ReadableMap?, promise: Promise) {
        // Unlike the WeChat methods, title and url are checked before the privacy submission and
        // before getPlatform, so invalid input never reaches ShareSDK.
        Log.d("ShareSDK", "shareToFacebook: $shareParams")
        if (shareParams == null) {
            promise.reject("INVALID_PARAMS", "分享参数不能为空")
            return
        }

        // 从 shareParams 中获取标题、链接URL和引用内容
        val title = shareParams.getString("title")
        val url = shareParams.getString("url")
        if (title.isNullOrEmpty() || url.isNullOrEmpty()) {
            promise.reject("INVALID_PARAMS", "Facebook分享：title和url参数不能为空")
            return
        }
        val description = shareParams.getString("description")

        // 尝试直接拉起Facebook客户端
        if (tryShareToFacebookClient(title, url, description)) {
            promise.resolve(true)
            return
        }

        MobPrivacyGrant.submitBefore("shareToFacebook")
 
        // 获取Facebook Platform实例
        val platform: Platform? = ShareSDK.getPlatform(Facebook.NAME)
        if (platform == null) {
            promise.reject("PLATFORM_NOT_FOUND", "平台实例获取失败: Facebook")
            return
        }

        platform.SSOSetting(false)
 
        // 创建分享参数
        val shareParams = Platform.ShareParams().apply {
            // 设置标题（展示在分享源的标题）
            setTitle(title)
            // 设置链接URL
            setUrl(url)
 
            // 设置引用内容
            if (!description.isNullOrEmpty()) {
                Log.d("ShareSDK", "Facebook Quote: $description")
                // A failure in setQuote is only logged; the share goes on with just the title and
                // url.
                try {
                    setQuote(description)
                } catch (e: Exception) {
                    Log.w("ShareSDK", "设置 quote 失败")
                }
            }
 
            // 设置为网页分享类型
            shareType = Platform.SHARE_WEBPAGE
        }

        // 设置分享监听器
        platform.platformActionListener = object : PlatformActionListener {
            // Same result shape as the other share methods: the SDK map is nested under "result".
            override fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?) {
                val result = Arguments.createMap()
                putValueToWritableMap(result, "result", res)
                promise.resolve(result)
            }

            override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {
                Log.e("ShareSDK", "shareToFacebook onError: ${throwable?.message}")
                promise.reject("SHARE_FAILED", throwable?.message ?: "分享失败", throwable)
            }

            override fun onCancel(platform: Platform?, action: Int) {
                promise.reject("SHARE_CANCELLED", "分享已取消")
            }
        }
 
        // 执行分享
        platform.share(shareParams)
    }

    @ReactMethod
    fun shareToMessenger(shareParams: ReadableMap?, promise: Promise) {
        Log.d("ShareSDK", "shareToMessenger: $shareParams")
        if (shareParams == null) {
            promise.reject("INVALID_PARAMS", "分享参数不能为空")
            return
        }

        val url = shareParams.getString("url")
        if (url.isNullOrEmpty()) {
            promise.reject("INVALID_PARAMS", "Messenger分享：URL参数不能为空")
            return
        }

        try {
            val messengerUri = Uri.parse("fb-messenger://share/?link=${URLEncoder.encode(url, "UTF-8")}")
            val intent = Intent(Intent.ACTION_VIEW, messengerUri)
            // The activity is started from the application context, not from an Activity, and
            // Android requires FLAG_ACTIVITY_NEW_TASK in that case.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            reactApplicationContext.startActivity(intent)
            Log.d("ShareSDK", "Messenger URL Scheme 打开成功")
            // Resolves as soon as startActivity returns; true means the intent was dispatched, not
            // that anything was sent.
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("ShareSDK", "打开 Messenger 失败: ${e.message}, ${e::class.simpleName}")
            // ActivityNotFoundException means no installed app handles the fb-messenger scheme,
            // and it becomes CLIENT_NOT_INSTALLED with the localized message. Any other exception
            // becomes SHARE_FAILED.
            if (e is ActivityNotFoundException) {
                promise.reject(
                    "CLIENT_NOT_INSTALLED",
                    buildClientNotInstalledMessage(R.string.share_app_name_messenger),
                    e
                )
            } else {
                promise.reject("SHARE_FAILED", "打开 Messenger 失败: ${e.message}", e)
            }
        }
    }

    /**
     * 分享到Twitter
     * @param shareParams 分享参数（text）
     * @param promise 返回分享结果
     */
    @ReactMethod
    fun shareToTwitter(shareParams: ReadableMap?, promise: Promise) {
        // Reads only "text" and shares it as SHARE_TEXT; title and url are ignored. The non-local
        // return inside apply works as in shareToWechatFriend.
        Log.d("ShareSDK", "shareToTwitter: $shareParams")
        if (shareParams == null) {
            promise.reject("INVALID_PARAMS", "分享参数不能为空")
            return
        }

        MobPrivacyGrant.submitBefore("shareToTwitter")

        // 获取Twitter Platform实例
        val platform: Platform? = ShareSDK.getPlatform(Twitter.NAME)
        if (platform == null) {
            promise.reject("PLATFORM_NOT_FOUND", "平台实例获取失败: Twitter")
            return
        }

        platform.SSOSetting(false)

        // 创建分享参数
        val shareParams = Platform.ShareParams().apply {
            // 从 shareParams 中获取分享文本
            val text = shareParams.getString("text")
            if (text.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "Twitter分享：text参数不能为空")
                return
            }
            // 设置分享文本
            setText(text)
            // 设置为文本分享类型
            shareType = Platform.SHARE_TEXT
        }

        // 设置分享监听器
        platform.platformActionListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?) {
                val result = Arguments.createMap()
                putValueToWritableMap(result, "result", res)
                promise.resolve(result)
            }

            override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {
                Log.e("ShareSDK", "shareToTwitter onError: ${throwable?.message}")
                promise.reject("SHARE_FAILED", throwable?.message ?: "分享失败", throwable)
            }

            override fun onCancel(platform: Platform?, action: Int) {
                promise.reject("SHARE_CANCELLED", "分享已取消")
            }
        }

        // 执行分享
        platform.share(shareParams)
    }

    /**
     * 分享到Line
     * @param shareParams 分享参数（text）
     * @param promise 返回分享结果
     */
    @ReactMethod
    fun shareToLine(shareParams: ReadableMap?, promise: Promise) {
        // Same text-only flow as shareToTwitter, targeting Line.NAME.
        Log.d("ShareSDK", "shareToLine: $shareParams")
        if (shareParams == null) {
            promise.reject("INVALID_PARAMS", "分享参数不能为空")
            return
        }

        MobPrivacyGrant.submitBefore("shareToLine")

        // 获取Line Platform实例
        val platform: Platform? = ShareSDK.getPlatform(Line.NAME)
        if (platform == null) {
            promise.reject("PLATFORM_NOT_FOUND", "平台实例获取失败: Line")
            return
        }

        platform.SSOSetting(false)

        // 创建分享参数
        val shareParams = Platform.ShareParams().apply {
            // 从 shareParams 中获取分享文本
            val text = shareParams.getString("text")
            if (text.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "Line分享：text参数不能为空")
                return
            }
            // 设置分享文本
            setText(text)
            // 设置为文本分享类型
            shareType = Platform.SHARE_TEXT
        }

        // 设置分享监听器
        platform.platformActionListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?) {
                val result = Arguments.createMap()
                putValueToWritableMap(result, "result", res)
                promise.resolve(result)
            }

            override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {
                Log.e("ShareSDK", "shareToLine onError: ${throwable?.message}")
                promise.reject("SHARE_FAILED", throwable?.message ?: "分享失败", throwable)
            }

            override fun onCancel(platform: Platform?, action: Int) {
                promise.reject("SHARE_CANCELLED", "分享已取消")
            }
        }

        // 执行分享
        platform.share(shareParams)
    }

    /**
     * 分享到WhatsApp
     * @param shareParams 分享参数（text）
     * @param promise 返回分享结果
     */
    @ReactMethod
    fun shareToWhatsApp(shareParams: ReadableMap?, promise: Promise) {
        // Same text-only flow as shareToTwitter, targeting WhatsApp.NAME.
        Log.d("ShareSDK", "shareToWhatsApp: $shareParams")
        if (shareParams == null) {
            promise.reject("INVALID_PARAMS", "分享参数不能为空")
            return
        }

        MobPrivacyGrant.submitBefore("shareToWhatsApp")

        // 获取WhatsApp Platform实例
        val platform: Platform? = ShareSDK.getPlatform(WhatsApp.NAME)
        if (platform == null) {
            promise.reject("PLATFORM_NOT_FOUND", "平台实例获取失败: WhatsApp")
            return
        }

        platform.SSOSetting(false)

        // 创建分享参数
        val shareParams = Platform.ShareParams().apply {
            // 从 shareParams 中获取分享文本
            val text = shareParams.getString("text")
            if (text.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "WhatsApp分享：text参数不能为空")
                return
            }
             // 设置分享文本
             setText(text)
             // 设置为文本分享类型
            shareType = Platform.SHARE_TEXT
        }

        // 设置分享监听器
        platform.platformActionListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?) {
                val result = Arguments.createMap()
                putValueToWritableMap(result, "result", res)
                promise.resolve(result)
            }

            override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {
                Log.e("ShareSDK", "shareToWhatsApp onError: ${throwable?.message}")
                promise.reject("SHARE_FAILED", throwable?.message ?: "分享失败", throwable)
            }

            override fun onCancel(platform: Platform?, action: Int) {
                promise.reject("SHARE_CANCELLED", "分享已取消")
            }
        }

        // 执行分享
        platform.share(shareParams)
    }

    private fun tryShareToFacebookClient(
        title: String?,
        url: String?,
        description: String?
    ): Boolean = false
}
