// Stand-in for React Native's com.facebook.react.bridge.PromiseImpl: settles once, hands the outcome to the host.
package com.facebook.react.bridge

class PromiseImpl(
  private var onResolve: ((Any?) -> Unit)?,
  private var onReject: ((code: String, message: String, userInfo: WritableMap?) -> Unit)?
) : Promise {
  override fun resolve(value: Any?) {
    val settle = synchronized(this) { onResolve.also { onResolve = null; onReject = null } } ?: return
    settle(Arguments.fromJava(value))
  }
  override fun reject(code: String?, message: String?) = reject(code, message, null, null)
  override fun reject(code: String?, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String?, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String?, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  override fun reject(message: String) = reject(null, message, null, null)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    val settle = synchronized(this) { onReject.also { onResolve = null; onReject = null } } ?: return
    settle(code ?: "EUNSPECIFIED", message ?: throwable?.message ?: "Error not specified.", userInfo)
  }
}
