/*
 * Receives callbacks from the WeChat open SDK. Each incoming intent, whether from onCreate or
 * onNewIntent, is passed to an API object's handleIntent with this activity as the handler, and
 * that call then invokes onReq or onResp. Responses the payment coordinator accepts go to it, and
 * all other responses go to the auth coordinator. The activity finishes itself on a null intent, a
 * null response, any request, or an intent the API does not handle.
 */
package com.prilalin.wanhelp.rn_packages.mobShare

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.prilalin.wanhelp.rn_packages.payment.PaymentWechatCoordinator

/**
 * 微信 SDK 回调入口 Activity（支付 / 登录共用）。
 * 支付回调交给 [PaymentWechatCoordinator]，其余回调交给 [WechatAuthCoordinator]。
 */
open class BaseWXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest callback, so later reads of intent see
        // this one rather than the launch intent.
        setIntent(intent)
        handleWechatIntent(intent)
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq type=${req?.type}")
        // 不处理主动请求，直接关闭中间页。
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp == null) {
            Log.w(TAG, "onResp received null response")
            finish()
            return
        }
        // The payment check runs first, and only responses it declines fall through to the auth
        // coordinator; neither branch calls finish here, unlike the null case.
        if (PaymentWechatCoordinator.canHandle(resp)) {
            PaymentWechatCoordinator.handleResponse(this, resp)
            return
        }
        WechatAuthCoordinator.handleResponse(this, resp)
    }

    private fun handleWechatIntent(incomingIntent: Intent?) {
        if (incomingIntent == null) {
            finish()
            return
        }
        // 优先使用支付协调器提供的 api 进行 handleIntent；
        // 若其返回为空，再兜底走微信登录 api。
        val api = PaymentWechatCoordinator.createCallbackApi(this)
            ?: WechatAuthCoordinator.createApi(this)
        val handled = api.handleIntent(incomingIntent, this)
        Log.d(TAG, "handleWechatIntent handled=$handled")
        if (!handled) {
            // intent 未被处理时直接关闭页面。
            finish()
        }
    }

    private companion object {
        const val TAG = "WXAuth"
    }
}
