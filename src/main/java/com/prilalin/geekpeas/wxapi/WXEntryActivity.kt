package com.prilalin.geekpeas.wxapi

import com.prilalin.wanhelp.rn_packages.mobShare.BaseWXEntryActivity

/**
 * 微信分享/登录回调承载 Activity（包名 com.prilalin.geekpeas）。
 * 具体实现见依赖模块 [BaseWXEntryActivity]。
 */
class WXEntryActivity : BaseWXEntryActivity()
