// Stand-in for ShareSDK's PlatformDb (not served): the signed-in account of one platform, kept for
// the process.
package cn.sharesdk.framework

class PlatformDb private constructor() {
  var token: String? = null
    private set
  var userId: String? = null
    private set
  var userName: String? = null
    private set
  var userIcon: String? = null
    private set

  fun isValid(): Boolean = !token.isNullOrEmpty()

  fun putAccount(token: String, userId: String, userName: String, userIcon: String) {
    this.token = token
    this.userId = userId
    this.userName = userName
    this.userIcon = userIcon
  }

  fun removeAccount() {
    token = null
    userId = null
    userName = null
    userIcon = null
  }

  companion object {
    private val accounts = HashMap<String, PlatformDb>()

    @Synchronized
    fun of(platformName: String): PlatformDb = accounts.getOrPut(platformName) { PlatformDb() }
  }
}
