/*
 * Exposes a Bluetooth ring SDK to JavaScript as the Expo module "ChipletRing". It covers
 * permissions, scanning, connecting, device queries, measurements, sleep and history reads. Most
 * async functions follow one path: check SDK init and the connection token, park the Promise in a
 * per-kind field, arm a timeout on the main-looper handler, then issue an SDK command whose
 * listener later settles that field. A new call of the same kind rejects the previous pending
 * promise. Connection state flows through connectionListener, which initSdk registers once, while
 * measurements resolve at once and report through events.
 */
package app.ring

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.lm.sdk.BLEService
import com.lm.sdk.BaseLmAPi
import com.lm.sdk.LmAPILite
import com.lm.sdk.LogicalApi
import com.lm.sdk.lmApiInter.IResponseListenerLite
import com.lm.sdk.lmApiInter.ISystemControlListenerLite
import com.lm.sdk.mode.GoMoreSleep
import com.lm.sdk.mode.SystemControlLiteBean
import com.lm.sdk.utils.BLEUtils
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class ChipletRingModule : Module() {

  private companion object {
    /**
     * Window for the whole connect handshake; if no confirmed success arrives within 20s, the
     * connect timeout rejects with ERR_RING_CONNECT_TIMEOUT.
     */
    const val connectTimeoutMs = 20_000L
  }

  /**
   * Every timeout and the 700ms connect confirmation run on this main-looper handler.
   * removeCallbacks needs the exact Runnable instance, which is why each task is kept in its own
   * field.
   */
  internal val handler = Handler(Looper.getMainLooper())
  private var connectTimeoutTask: Runnable? = null
  private var measureTimeoutTask: Runnable? = null
  // 连接成功后延时 700ms 收尾的任务
  private var connectConfirmTask: Runnable? = null
  /**
   * initSdk returns early only when both this flag and listenerRegistered are true, so init and
   * listener registration each run at most once.
   */
  private var sdkInitialized = false
  private var listenerRegistered = false
  /**
   * Once set, every later initSdk call throws at once, so each command rejects with
   * ERR_RING_SDK_INIT for the rest of the module's life.
   */
  private var initError: Throwable? = null  // 初始化失败后缓存，不再重试
  /**
   * Set by disconnect, and by connect for 1500ms while it tears down a previous link.
   * lmBleConnectionFailed consumes it and returns before rejecting connectPromise.
   */
  private var disconnecting = false  // 主动断链标志：断链回调不再 reject 连接 promise
  private var connectPromise: Promise? = null
  /**
   * Written only by the 700ms confirmation task and cleared on failure or disconnect. connect
   * compares it with the requested address to reuse an existing link.
   */
  @Volatile private var connectedAddress: String? = null   // 仅在连接最终成功后写入
  /**
   * Copied into connectedAddress when the 700ms confirmation fires, so the confirmed address is
   * always the one the latest connect asked for.
   */
  private var targetAddress: String? = null   // connect(address) 时写入
  internal var batteryPromise: Promise? = null
  internal var batteryTimeout: Runnable? = null
  internal var versionPromise: Promise? = null
  internal var versionTimeout: Runnable? = null
  internal var capabilitiesPromise: Promise? = null
  private var capabilitiesTimeout: Runnable? = null
  internal var goMoreAuthPromise: Promise? = null
  internal var goMoreAuthTimeout: Runnable? = null
  /**
   * Settled by the sleep watchdog with a copy of sleepBuffer; getGoMoreSleep clears the buffer
   * before it stores a new promise here.
   */
  internal var sleepPromise: Promise? = null
  // 20s 空闲 watchdog：超时后以已缓存的睡眠数据结束 getGoMoreSleep
  private var sleepWatchdog: Runnable? = null
  internal var userParamsPromise: Promise? = null
  internal var userParamsTimeout: Runnable? = null
  // 通用设备指令：同一时刻只有一个在等回调，由 commandKind 区分回调归属
  private var commandPromise: Promise? = null
  private var commandTimeout: Runnable? = null
  /**
   * Names which kind of reply commandPromise waits for. resolveCommand ignores replies whose kind
   * differs, and the commandPromise, commandTimeout and commandKind fields are cleared together.
   */
  private var commandKind: String? = null
  internal var historyPromise: Promise? = null
  // 20s 空闲 watchdog：超时后以已缓存的历史数据结束 readHistory
  private var historyWatchdog: Runnable? = null
  /**
   * Set by the three measure functions and checkWearing. It is cleared by stopMeasure, disconnect,
   * a connection failure and finishWearingCheck, and while it is true, new measurements, wearing
   * checks and collection-period commands are refused.
   */
  @Volatile internal var measuring = false
  /**
   * Gates handleRriData and handleWaveformData: with it false, incoming RRI and waveform data
   * produce no events.
   */
  @Volatile private var waveformStreaming = false
  @Volatile private var waveformConfig = 0
  /**
   * Accumulates sleep records for the current getGoMoreSleep call; the watchdog resolves with a
   * snapshot copy, not this list itself.
   */
  internal val sleepBuffer = mutableListOf<Map<String, Any?>>()
  internal val historyBuffer = mutableListOf<Any?>()

  /**
   * Fixed instances handed to the STOP_HEART and STOP_Q2 calls in stopMeasure and
   * finishWearingCheck.
   */
  private val heartListener = EmptyHeartListener()
  private val q2Listener = EmptyBloodOxygenListener()

  /**
   * A single callback instance is shared by startLeScan and stopLeScan, so stopping refers to the
   * same callback that started the scan.
   */
  private val scanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
    if (device == null) return@LeScanCallback
    try {
      val name = device.name
      // A device is reported only if it has a non-empty name and the SDK's
      // getBleDeviceInfoWhenBleScan returns non-null for it; all other devices are dropped
      // silently.
      if (!name.isNullOrEmpty()) {
        if (LogicalApi.getBleDeviceInfoWhenBleScan(device, rssi, scanRecord, false) == null) return@LeScanCallback
        emitEvent("onScanResult", mapOf(
          "name" to (device.name ?: "ChipletRing"),
          "address" to device.address,
          "rssi" to rssi,
        ))
      }
    } catch (e: Throwable) {
      Log.w("ChipletRingModule", "扫描回调处理失败（已忽略该设备）", e)
    }
  }

  /**
   * Throws when React has no context, so any member that reads this can throw; callers that must
   * not fail wrap it in try/catch.
   */
  private val reactContext: Context
    get() = appContext.reactContext ?: throw IllegalStateException("React context unavailable")

  // ===== Module Definition =====

  override fun definition() = ModuleDefinition {
    Name("ChipletRing")

    Events("onScanResult", "onConnectionChange", "onMeasurement", "onWaveform", "onRri")

    OnCreate {
      try {
        // A failure here is cached in initError by initSdk, so the module still loads, but every
        // command guarded by initSdkOrReject later rejects.
        initSdk()  // 模块创建时即初始化
      } catch (e: Throwable) {
        // SDK 初始化失败：记日志并放行，调用方在各指令处收到 ERR_RING_SDK_INIT。
        Log.e("ChipletRing", "SDK init failed on module create, ring features disabled", e)
      }
    }

    OnDestroy {
      try {
        // The reactContext getter itself may throw here; either failure is logged and teardown
        // continues.
        LmAPILite.removeWLSCmdListener(reactContext)
      } catch (e: Throwable) {
        Log.w("ChipletRing", "removeWLSCmdListener failed", e)
      }
    }

    AsyncFunction("setCrashStage") { stage: String -> FirstStringLogger()(arrayOf<Any?>(stage)) }

    // 返回当前安装的 APK versionCode
    AsyncFunction("getInstalledVersionCode") {
      try {
        // If appContext.reactContext is null, the fallback getter throws, and the catch below
        // turns that into -1.
        val ctx = appContext.reactContext ?: reactContext
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName ?: reactContext.packageName, 0)
        // API 28+ reads longVersionCode; older versions widen the int versionCode. Any failure
        // returns -1L instead of rejecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
      } catch (e: Throwable) {
        Log.w("ChipletRing", "getInstalledVersionCode failed", e)
        -1L
      }
    }

    AsyncFunction("hasPermissions") {
      // Uses the same list as hasBlePermissions: all entries must be granted for true.
      getRequiredPermissions().all { permission ->
        ContextCompat.checkSelfPermission(reactContext, permission) ==
          PackageManager.PERMISSION_GRANTED
      }
    }

    // Only the permissions still missing are requested. The result is true only if every returned
    // status is GRANTED, and false when the permissions service is absent.
    AsyncFunction("requestPermissions") { promise: Promise ->
      val missing = getRequiredPermissions().filter { permission ->
        ContextCompat.checkSelfPermission(reactContext, permission) !=
          PackageManager.PERMISSION_GRANTED
      }
      if (missing.isEmpty()) {
        promise.resolve(true)
        return@AsyncFunction
      }
      val permissions = appContext.permissions
      if (permissions == null) {
        promise.resolve(false)
        return@AsyncFunction
      }

      permissions.askForPermissions(
        PermissionsResponseListener { result ->
          promise.resolve(result.values.all { it.status == PermissionsStatus.GRANTED })
        },
        *missing.toTypedArray()
      )
    }

    // Order of guards: SDK init, Bluetooth adapter enabled, permissions; each failure rejects with
    // its own code before any scan call.
    AsyncFunction("startScan") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!isBluetoothEnabled()) {
        promise.reject("ERR_BLUETOOTH_OFF", "手机蓝牙未开启，请先在系统设置中打开蓝牙", null)
        return@AsyncFunction
      }
      if (!hasBlePermissions()) {
        promise.reject("ERR_RING_PERMISSION", "缺少蓝牙权限，请在系统设置中授予后重试", null)
        return@AsyncFunction
      }

      // The scan is stopped before it starts, so every startScan begins from a stopped scan with
      // the one shared callback. The promise resolves once scanning is requested; results arrive
      // as onScanResult events.
      BLEUtils.stopLeScan(reactContext, scanCallback)
      BLEUtils.startLeScan(reactContext, scanCallback)
      promise.resolve(null)
    }

    AsyncFunction("stopScan") {
      try {
        BLEUtils.stopLeScan(reactContext, scanCallback)
      } catch (e: Throwable) {
        Log.w("ChipletRingModule", "stopScan 失败（已忽略）", e)
      }
    }

    AsyncFunction("connect") { address: String, promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction

      if (!isBluetoothEnabled()) {
        promise.reject("ERR_BLUETOOTH_OFF", "手机蓝牙未开启，请先在系统设置中打开蓝牙", null)
        return@AsyncFunction
      }

      if (!hasBlePermissions()) {
        promise.reject("ERR_RING_PERMISSION", "缺少蓝牙权限，请在系统设置中授予后重试", null)
        return@AsyncFunction
      }

      // 同地址且 SDK token 仍在：视为已连接，直接复用当前链路
      if (BLEService.isGetToken() && connectedAddress != null && connectedAddress.equals(address, ignoreCase = true)) {
        connectPromise?.resolve(null)
        emitEvent("onConnectionChange", mapOf("state" to "connected"))
        promise.resolve(null)
        return@AsyncFunction
      }

      // 已有连接时先主动断开当前链路
      if (BLEService.isGetToken()) {
        disconnecting = true
        BLEUtils.disconnectBLE(reactContext)
        BLEUtils.setGetToken(false)
        handler.postDelayed({
          disconnecting = false
        }, 1500)
      }

      val device = try {
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC string, such as
        // "12:34", which maps to ERR_RING_ADDRESS.
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
      } catch (e: IllegalArgumentException) {
        promise.reject("ERR_RING_ADDRESS", "无效的蓝牙地址: $address", e)
        return@AsyncFunction
      }

      // A previous pending connect is rejected as superseded before the new promise takes the
      // slot, so at most one connect promise is ever pending.
      targetAddress = address
      connectPromise?.reject("ERR_RING_CONNECT_SUPERSEDED", "发起了新的连接请求，本次连接已取消", null)
      connectPromise = promise

      // A pending 700ms confirmation from an earlier link is cancelled here so it cannot resolve
      // the new promise. The SDK connecting flag is reset before connectLockByBLE.
      connectConfirmTask?.let { handler.removeCallbacks(it) }
      connectConfirmTask = null
      BLEUtils.setConnecting(false)

      try {
        BLEUtils.connectLockByBLE(reactContext, device)
      } catch (e: Throwable) {
        // A synchronous throw from connectLockByBLE rejects at once and arms no timeout.
        connectPromise = null
        BLEUtils.setConnecting(false)
        promise.reject("ERR_RING_CONNECT", "连接指令下发失败: ${e.message}", e)
        return@AsyncFunction
      }

      // Fires only if no success or failure callback cleared connectPromise within 20s. It resets
      // the SDK connecting and token flags before rejecting. Any older timeout is removed first,
      // so only the latest one is live.
      val timeout = Runnable {
        if (connectPromise != null) {
          BLEUtils.setConnecting(false)
          BLEUtils.setGetToken(false)
          connectPromise?.reject("ERR_RING_CONNECT_TIMEOUT", "连接超时(20s)，请确认戒指已唤醒", null)
          connectPromise = null
        }
      }
      connectTimeoutTask?.let { handler.removeCallbacks(it) }
      connectTimeoutTask = timeout
      handler.postDelayed(timeout, connectTimeoutMs)
    }

    AsyncFunction("disconnect") {
      // Local state and all connection timers are cleared before the BLE teardown, so a late
      // confirmation or timeout cannot fire after disconnect; a pending connect is rejected here.
      measuring = false
      connectedAddress = null
      targetAddress = null
      measureTimeoutTask?.let { handler.removeCallbacks(it) }
      measureTimeoutTask = null
      connectConfirmTask?.let { handler.removeCallbacks(it) }
      connectConfirmTask = null
      connectTimeoutTask?.let { handler.removeCallbacks(it) }
      connectTimeoutTask = null
      connectPromise?.reject("ERR_RING_CONNECT_CANCELLED", "已主动断开连接，本次连接已取消", null)
      connectPromise = null
      // Marks the coming failure callback as expected; lmBleConnectionFailed then clears this flag
      // instead of rejecting connectPromise.
      disconnecting = true
      try {
        BLEUtils.disconnectBLE(reactContext)
      } catch (e: Throwable) {
        // 拆链失败也要继续复位 token 与连接标志
        Log.w("ChipletRingModule", "disconnect 拆链路失败（已忽略，继续复位标志）", e)
      }
      // Token and connecting flags are reset even when disconnectBLE threw. disconnected is
      // emitted directly, without waiting for the SDK callback.
      BLEUtils.setGetToken(false)
      BLEUtils.setConnecting(false)
      emitEvent("onConnectionChange", mapOf("state" to "disconnected"))
    }

    AsyncFunction("isConnected") { BLEUtils.isGetToken() }

    AsyncFunction("getBattery") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }
      // Any previous battery query is rejected as superseded; the listener gets the module so it
      // can reach the pending promise.
      batteryPromise?.reject("ERR_RING_BATTERY_SUPERSEDED", "发起了新的电量查询，本次查询已取消", null)
      batteryPromise = promise

      // After 10s BatteryTimeoutTask rejects batteryPromise; the previous timer is removed first
      // so the latest query keeps the full 10s.
      batteryTimeout?.let { handler.removeCallbacks(it) }
      val timeout = BatteryTimeoutTask(this@ChipletRingModule)
      batteryTimeout = timeout
      handler.postDelayed(timeout, 10_000L)

      LmAPILite.GET_BATTERY(0, BatteryListener(this@ChipletRingModule))
    }

    // Capabilities are requested through APP_CONNECT with a 10s timeout; resolveCapabilities
    // builds the result from the returned bean.
    AsyncFunction("getCapabilities") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }
      capabilitiesPromise?.reject("ERR_RING_CMD_SUPERSEDED", "发起了新的能力查询，本次已取消", null)
      capabilitiesPromise = promise

      capabilitiesTimeout?.let { handler.removeCallbacks(it) }
      val timeout = CapabilitiesTimeoutTask(this@ChipletRingModule)
      capabilitiesTimeout = timeout
      handler.postDelayed(timeout, 10_000L)

      try {
        LmAPILite.APP_CONNECT(0L, BindConnectRefreshListener(this@ChipletRingModule))
      } catch (e: Throwable) {
        capabilitiesTimeout?.let { handler.removeCallbacks(it) }
        capabilitiesTimeout = null
        capabilitiesPromise?.reject("ERR_RING_CAPS", "查询设备能力失败: ${e.message}", e)
        capabilitiesPromise = null
      }
    }

    AsyncFunction("getGoMoreMcuId") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }

      // getGoMoreMcuId and setGoMoreAuthorization share goMoreAuthPromise and goMoreAuthTimeout,
      // so starting either one supersedes a pending call of the other.
      goMoreAuthPromise?.reject("ERR_RING_CMD_SUPERSEDED", "发起了新的 GoMore 授权查询，本次已取消", null)
      goMoreAuthPromise = promise

      goMoreAuthTimeout?.let { handler.removeCallbacks(it) }
      val timeout = GoMoreReadTimeoutTask(this@ChipletRingModule)
      goMoreAuthTimeout = timeout
      handler.postDelayed(timeout, 10_000L)

      try {
        BaseLmAPi.GET_GOMORE_AUTHORIZATION(GoMoreAuthorizationGetListener(this@ChipletRingModule))
      } catch (e: Throwable) {
        goMoreAuthTimeout?.let { handler.removeCallbacks(it) }
        goMoreAuthTimeout = null
        goMoreAuthPromise?.reject("ERR_RING_GOMORE", "读取 GoMore mcuId 失败: ${e.message}", e)
        goMoreAuthPromise = null
      }
    }

    AsyncFunction("setGoMoreAuthorization") { authData: String, promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }

      goMoreAuthPromise?.reject("ERR_RING_CMD_SUPERSEDED", "发起了新的 GoMore 授权写入，本次已取消", null)
      goMoreAuthPromise = promise

      goMoreAuthTimeout?.let { handler.removeCallbacks(it) }
      val timeout = GoMoreWriteAuthTimeoutTask(this@ChipletRingModule)
      goMoreAuthTimeout = timeout
      handler.postDelayed(timeout, 10_000L)

      try {
        BaseLmAPi.SET_GOMORE_AUTHORIZATION(authData, GoMoreAuthorizationSetListener(this@ChipletRingModule))
      } catch (e: Throwable) {
        goMoreAuthTimeout?.let { handler.removeCallbacks(it) }
        goMoreAuthTimeout = null
        goMoreAuthPromise?.reject("ERR_RING_GOMORE", "写入 GoMore 授权失败: ${e.message}", e)
        goMoreAuthPromise = null
      }
    }

    AsyncFunction("setGoMoreUser") { heightCm: Int, weightKg: Int, age: Int, genderGomoreCode: Int, promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }

      // Same single-slot pattern as the other GoMore calls, but with its own promise field, so it
      // does not supersede authorization reads or writes.
      userParamsPromise?.reject("ERR_RING_CMD_SUPERSEDED", "发起了新的 GoMore 用户参数写入，本次已取消", null)
      userParamsPromise = promise

      userParamsTimeout?.let { handler.removeCallbacks(it) }
      val timeout = GoMoreUserInfoTimeoutTask(this@ChipletRingModule)
      userParamsTimeout = timeout
      handler.postDelayed(timeout, 10_000L)

      try {
        BaseLmAPi.SET_GOMORE_USER(
          heightCm,
          weightKg,
          age,
          genderGomoreCode,
          -1,
          -1,
          -1,
          GoMoreUserInfoListener(this@ChipletRingModule)
        )
      } catch (e: Throwable) {
        userParamsTimeout?.let { handler.removeCallbacks(it) }
        userParamsTimeout = null
        userParamsPromise?.reject("ERR_RING_GOMORE", "写入 GoMore 用户参数失败: ${e.message}", e)
        userParamsPromise = null
      }
    }

    AsyncFunction("getGoMoreSleep") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }

      sleepPromise?.reject("ERR_RING_CMD_SUPERSEDED", "发起了新的 GoMore 睡眠读取，本次已取消", null)
      sleepPromise = promise
      // The buffer is cleared and the watchdog armed before the request, so records from an
      // earlier read never leak into this result.
      sleepBuffer.clear()
      armSleepWatchdog()

      try {
        BaseLmAPi.GET_GOMORE_SLEEP(GoMoreSleepListener(this@ChipletRingModule))
      } catch (e: Throwable) {
        // If the request itself throws, the watchdog is cancelled and the promise is rejected, so
        // the buffer copy is never delivered.
        cancelSleepWatchdog()
        sleepPromise?.reject("ERR_RING_GOMORE", "读取 GoMore 睡眠失败: ${e.message}", e)
        sleepPromise = null
      }
    }

    AsyncFunction("getVersion") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }

      versionPromise?.reject("ERR_RING_CMD_SUPERSEDED", "发起了新的版本查询，本次已取消", null)
      versionPromise = promise

      versionTimeout?.let { handler.removeCallbacks(it) }
      // Both version strings start as "" and are shared as mutable holders with VersionListener.
      // This query gets 12s instead of the usual 10s.
      val softwareVersion = Ref.ObjectRef<String>()
      softwareVersion.element = ""
      val hardwareVersion = Ref.ObjectRef<String>()
      hardwareVersion.element = ""
      val timeout = VersionTimeoutTask(this@ChipletRingModule, softwareVersion, hardwareVersion)
      versionTimeout = timeout
      handler.postDelayed(timeout, 12_000L)

      LmAPILite.GET_VERSION(true, VersionListener(softwareVersion, hardwareVersion, this@ChipletRingModule))
    }

    AsyncFunction("getBluetoothName") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }
      // Goes through the single shared command slot: any pending name, collection or reset command
      // is rejected as superseded.
      beginCommand("readBlueToolName", promise)
      LmAPILite.Get_BlueTooth_Name(systemControlListener)
    }

    AsyncFunction("setBluetoothName") { name: String, promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }
      // Whitespace is trimmed before both checks, so "  " is rejected as empty and the trimmed
      // name is what gets sent.
      val trimmed = name.trim()
      if (trimmed.isEmpty()) {
        promise.reject("ERR_RING_NAME_EMPTY", "蓝牙名称不能为空", null)
        return@AsyncFunction
      }
      // 蓝牙名称字段长度约束(20 字节)
      if (trimmed.toByteArray(Charsets.UTF_8).size > 20) {
        promise.reject("ERR_RING_NAME_TOO_LONG", "蓝牙名称过长（最多 20 字节）", null)
        return@AsyncFunction
      }
      beginCommand("setBlueToolName", promise)
      LmAPILite.Set_BlueTooth_Name(trimmed, systemControlListener)
    }

    AsyncFunction("getCollectionPeriod") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }
      // The collection period cannot be read while measuring is true; this returns ERR_RING_BUSY
      // instead of contending with a running measurement.
      if (measuring) {
        promise.reject("ERR_RING_BUSY", "测量进行中，暂不可读取采集周期", null)
        return@AsyncFunction
      }
      beginCommand("getCollection", promise)
      LmAPILite.GET_COLLECTION(systemControlListener)
    }

    AsyncFunction("setCollectionPeriod") { seconds: Int, promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }
      // 范围校验(60~14400)
      if (seconds < 60 || seconds > 14400) {
        promise.reject("ERR_RING_PERIOD_RANGE", "采集周期需在 60~14400 秒之间", null)
        return@AsyncFunction
      }
      if (measuring) {
        promise.reject("ERR_RING_BUSY", "测量进行中，暂不可设置采集周期", null)
        return@AsyncFunction
      }
      beginCommand("setCollection", promise)
      LmAPILite.SET_COLLECTION(seconds, systemControlListener)
    }

    AsyncFunction("factoryReset") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }
      // Reset gets 15s instead of the 10s default; the reply resolves with true through
      // systemControlListener.
      beginCommand("reset", promise, 15_000L)
      LmAPILite.RESET(systemControlListener)
    }

    AsyncFunction("restartDevice") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }
      // No reply is awaited: the promise resolves as soon as SET_DEVICE_RESTART returns without
      // throwing.
      try {
        LmAPILite.SET_DEVICE_RESTART()
        promise.resolve(null)
      } catch (e: Throwable) {
        promise.reject("ERR_RING_RESTART", "重启指令下发失败: ${e.message}", e)
      }
    }

    AsyncFunction("flashLed") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }
      // 开启找戒指反馈，3s 后结束
      tryFindRingFeedback(true)
      val finalize = FlashLedFinishTask(this@ChipletRingModule, promise)
      handler.postDelayed(finalize, 3_000L)
    }

    AsyncFunction("measureHeartRate") { promise: Promise ->
      if (!checkReadyOrReject(promise)) return@AsyncFunction
      // measuring is set before the command, and the promise resolves once the command is issued,
      // not when the reading finishes.
      measuring = true
      LmAPILite.GET_HEART_ROTA(0, 30, MeasureListener(this@ChipletRingModule))
      promise.resolve(null)
    }

    AsyncFunction("measureBloodOxygen") { promise: Promise ->
      if (!checkReadyOrReject(promise)) return@AsyncFunction
      measuring = true
      LmAPILite.GET_HEART_Q2_WITH_TIME(1.toByte(), 30.toByte(), BloodOxygenListener(this@ChipletRingModule))
      promise.resolve(null)
    }

    AsyncFunction("measureTemperature") { promise: Promise ->
      if (!checkReadyOrReject(promise)) return@AsyncFunction
      measuring = true
      LmAPILite.READ_TEMP(TemperatureListener(this@ChipletRingModule))
      promise.resolve(null)
    }

    // Local state is reset first, so it is cleared even if the stop commands throw. Both stops
    // share one try, so a throw from STOP_HEART means STOP_Q2 is not sent.
    AsyncFunction("stopMeasure") {
      measuring = false
      measureTimeoutTask?.let { handler.removeCallbacks(it) }
      measureTimeoutTask = null
      try {
        LmAPILite.STOP_HEART(heartListener)
        LmAPILite.STOP_Q2(q2Listener)
      } catch (e: Throwable) {
        Log.w("ChipletRingModule", "stopMeasure 下发停止指令失败（已忽略）", e)
      }
    }

    /**
     * 佩戴检测：启动一次 GET_HEART_ROTA(20s)，由回调或 25s 超时给出结论。
     * 戒指未连接或正在测量时直接返回结果。
     */
    AsyncFunction("checkWearing") { promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        // This and the MEASURING case resolve with a reason instead of rejecting, so callers
        // always get a result map.
        promise.resolve(mapOf("connected" to false, "wearing" to false, "reason" to "RING_NOT_CONNECTED"))
        return@AsyncFunction
      }
      if (measuring) {
        promise.resolve(mapOf("connected" to true, "wearing" to false, "reason" to "MEASURING"))
        return@AsyncFunction
      }
      // measuring blocks other measurements for the length of the check; finishWearingCheck clears
      // it.
      measuring = true
      // The listener and the timeout task share this flag and handler; whichever reaches
      // finishWearingCheck first settles the promise, and the other is ignored.
      val settled = AtomicBoolean(false)
      // A private handler lets finishWearingCheck call removeCallbacksAndMessages(null) without
      // also wiping the module's shared connection and command timers.
      val wearingHandler = Handler(Looper.getMainLooper())
      LmAPILite.GET_HEART_ROTA(0, 20, WearingListener(settled, wearingHandler, this@ChipletRingModule, promise))
      // A 25s timeout against a 20s measurement leaves 5s of slack for the final callback.
      wearingHandler.postDelayed(WearingTimeoutTask(settled, wearingHandler, this@ChipletRingModule, promise), 25000L)
    }

    AsyncFunction("setWaveformStreaming") { enabled: Boolean, config: Int, promise: Promise ->
      waveformStreaming = enabled
      // Clamped to 0..255: 300 becomes 255 and -5 becomes 0. This call needs no SDK or connection
      // and resolves with enabled.
      waveformConfig = config.coerceIn(0, 255)
      Log.d("ChipletRingModule", "waveformStreaming=$enabled config=$waveformConfig")
      promise.resolve(enabled)
    }

    AsyncFunction("readHistory") { startTime: Long?, promise: Promise ->
      if (!initSdkOrReject(promise)) return@AsyncFunction
      if (!BLEService.isGetToken()) {
        promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
        return@AsyncFunction
      }
      // Unlike the other commands, a second read is refused rather than superseding the one in
      // progress.
      if (historyPromise != null) {
        promise.reject("ERR_RING_BUSY", "历史记录读取中", null)
        return@AsyncFunction
      }
      historyBuffer.clear()
      historyPromise = promise
      historyWatchdog?.let { handler.removeCallbacks(it) }
      armHistoryWatchdog()
      // A null startTime is sent as 0.
      val start = startTime ?: 0L
      Log.d("ChipletRing", "readHistory: type=1(all) startTime=$start")
      LmAPILite.READ_HISTORY(1, start, HistoryListener(this@ChipletRingModule))
    }

    // 取回原生崩溃记录，每条一个字符串
    AsyncFunction("consumeNativeCrashLogs") { promise: Promise ->
      try {
        val ctx = appContext.reactContext
        if (ctx == null) {
          promise.resolve(emptyList<String>())
        } else {
          promise.resolve(RingLogger.collect(ctx))
        }
      } catch (e: Throwable) {
        Log.w("ChipletRingModule", "读取原生崩溃记录失败", e)
        promise.resolve(emptyList<String>())
      }
    }
  }

  // ===== Connection =====

  private val connectionListener = object : IResponseListenerLite {
    // Marks the SDK as connecting and tells JS; the connect promise stays pending.
    override fun lmBleConnecting(code: Int) {
      BLEUtils.setConnecting(true)
      emitEvent("onConnectionChange", mapOf("state" to "connecting"))
    }

    // Any failure resets SDK flags, clears connectedAddress, cancels a pending 700ms confirmation
    // and ends measuring before the disconnecting check, so the local state matches a dropped link
    // either way.
    override fun lmBleConnectionFailed(code: Int) {
      BLEUtils.setGetToken(false)
      BLEUtils.setConnecting(false)
      connectedAddress = null
      connectConfirmTask?.let { handler.removeCallbacks(it) }
      connectConfirmTask = null
      measuring = false
      emitEvent("onConnectionChange", mapOf("state" to "failed"))
      // Expected teardown from disconnect or connect: the flag is consumed and connectPromise is
      // left pending. The timeout stays: disconnect has removed its own already, and after connect
      // it belongs to the new link.
      if (disconnecting) {
        // 主动断链：不 reject 连接 promise
        disconnecting = false
        return
      }
      connectTimeoutTask?.let { handler.removeCallbacks(it) }
      connectTimeoutTask = null
      connectPromise?.reject("ERR_RING_CONNECT", "戒指连接失败，请靠近戒指后重试", null)
      connectPromise = null
    }

    override fun lmBleConnectionSucceeded(code: Int) {
      BLEUtils.setConnecting(false)
      // Acts only when code is 7, no confirmation is pending, and the case is not "token already
      // set with nobody waiting". Token true with a pending promise proceeds; token true with
      // connectPromise null is ignored as a repeat.
      if (code == 7 && connectConfirmTask == null && !(BLEUtils.isGetToken() && connectPromise == null)) {
        BLEUtils.setGetToken(true)
        disconnecting = false
        connectTimeoutTask?.let { handler.removeCallbacks(it) }
        connectTimeoutTask = null
        connectConfirmTask?.let { handler.removeCallbacks(it) }
        // 延时 700ms 再确认连接成功
        val confirmTask = Runnable {
          connectConfirmTask = null
          connectedAddress = targetAddress
          emitEvent("onConnectionChange", mapOf("state" to "connected"))
          connectPromise?.resolve(null)
          connectPromise = null
        }
        connectConfirmTask = confirmTask
        handler.postDelayed(confirmTask, 700L)
      }
    }

    // SDK timeout and data callbacks are ignored; the connect timeout is enforced by
    // connectTimeoutTask instead.
    override fun timeOut(message: String?) {}
    override fun saveData(data: String?) {}
  }

  // ===== Commands =====

  /**
   * 发起等待回调的设备指令：同一时刻只保留一个，新指令会 reject 旧的，并启动超时。
   */
  private fun beginCommand(kind: String, promise: Promise, timeoutMs: Long = 10_000L) {
    commandPromise?.reject("ERR_RING_CMD_SUPERSEDED", "发起了新的设备指令，本次已取消", null)
    commandTimeout?.let { handler.removeCallbacks(it) }
    commandPromise = promise
    commandKind = kind
    val timeout = Runnable {
      commandPromise?.reject("ERR_RING_CMD_TIMEOUT", "设备指令超时未应答（$kind）", null)
      commandPromise = null
      commandKind = null
    }
    commandTimeout = timeout
    handler.postDelayed(timeout, timeoutMs)
  }

  /**
   * Replies are matched by kind: if a readBlueToolName reply arrives after setBlueToolName took
   * the slot, it is dropped and the pending promise keeps waiting.
   */
  private fun resolveCommand(kind: String, value: Any) {
    if (commandKind != kind) return
    commandTimeout?.let { handler.removeCallbacks(it) }
    commandTimeout = null
    commandPromise?.resolve(value)
    commandPromise = null
    commandKind = null
  }

  /**
   * Does nothing when no read is pending. Each call replaces the previous timer and restarts the
   * 20s window, after which the promise resolves with a copy of the buffer.
   */
  internal fun armSleepWatchdog() {
    if (sleepPromise == null) return
    sleepWatchdog?.let { handler.removeCallbacks(it) }
    val timeout = Runnable {
      Log.w("ChipletRing", "getGoMoreSleep watchdog fired: idle 20000ms, buffered=${sleepBuffer.size}")
      sleepPromise?.resolve(sleepBuffer.toList())
      sleepPromise = null
      sleepWatchdog = null
    }
    sleepWatchdog = timeout
    handler.postDelayed(timeout, 20_000L)
  }

  /**
   * Same contract as armSleepWatchdog, for readHistory: no pending promise means no timer,
   * otherwise a fresh 20s window that resolves with a copy of historyBuffer.
   */
  internal fun armHistoryWatchdog() {
    if (historyPromise == null) return
    historyWatchdog?.let { handler.removeCallbacks(it) }
    val timeout = Runnable {
      Log.w("ChipletRing", "readHistory watchdog fired: idle 20000ms, buffered=${historyBuffer.size}")
      historyPromise?.resolve(historyBuffer.toList())
      historyPromise = null
      historyWatchdog = null
    }
    historyWatchdog = timeout
    handler.postDelayed(timeout, 20_000L)
  }

  /**
   * Stops the sleep timer without settling sleepPromise; the caller settles the promise.
   */
  internal fun cancelSleepWatchdog() {
    sleepWatchdog?.let { handler.removeCallbacks(it) }
    sleepWatchdog = null
  }

  internal fun cancelHistoryWatchdog() {
    historyWatchdog?.let { handler.removeCallbacks(it) }
    historyWatchdog = null
  }

  /** 佩戴检测结束：只生效一次，清掉等待任务、停止测量并返回结果。 */
  internal fun finishWearingCheck(settled: AtomicBoolean, handler: Handler, promise: Promise, wearing: Boolean, bpm: Int, reason: String) {
    if (settled.compareAndSet(false, true)) {
      handler.removeCallbacksAndMessages(null)
      measuring = false
      try { LmAPILite.STOP_HEART(heartListener) } catch (_: Throwable) {}
      val payload = mutableMapOf<String, Any?>("connected" to true, "wearing" to wearing, "reason" to reason)
      // heartRate is added only for a positive bpm; a result of 0 leaves the key out.
      if (bpm > 0) payload["heartRate"] = bpm
      promise.resolve(payload)
    }
  }

  // ===== Measurement =====

  internal fun handleRriData(seq: Int, number: Int, data: String?) {
    // Lines split on CRLF or LF, an "rri:" prefix is stripped, and values outside 1..5000 are
    // dropped, capped at 256. For example, "rri:812\nrri:0\nabc" yields [812]. declaredCount
    // carries the device's number and count the kept values.
    if (!waveformStreaming || data.isNullOrEmpty()) return
    val intervals = data.split("\r\n", "\n")
      .mapNotNull { line ->
        val value = line.trim().removePrefix("rri:").trim().toIntOrNull()
        value?.takeIf { it in 1..5000 }
      }
      .take(256)
    if (intervals.isEmpty()) return
    emitEvent("onRri", mapOf(
      "seq" to seq, "count" to intervals.size, "declaredCount" to number,
      "intervals" to intervals, "timestamp" to System.currentTimeMillis(), "source" to "heartRate",
    ))
  }

  internal fun handleWaveformData(
    source: String,
    serialNumber: Int,
    numberOfData: Int,
    waveData: String?,
    waveDataList: List<Array<String>>?,
  ) {
    if (!waveformStreaming) return

    val samples = mutableListOf<Map<String, Int>>()
    // The list form is preferred over the string form. Blood-oxygen rows need 5 columns (red, ied,
    // accX, accY, accZ) and other rows need 4 (green and acc); shorter rows are skipped.
    if (!waveDataList.isNullOrEmpty()) {
      val isQ2 = source == "bloodOxygen"
      val required = if (isQ2) 5 else 4
      for (cols in waveDataList) {
        if (samples.size >= 256) break
        if (cols.size < required) continue
        samples.add(if (isQ2) mapOf("red" to parseIntOrZero(cols[0]), "ied" to parseIntOrZero(cols[1]), "accX" to parseIntOrZero(cols[2]), "accY" to parseIntOrZero(cols[3]), "accZ" to parseIntOrZero(cols[4])) else mapOf("green" to parseIntOrZero(cols[0]), "accX" to parseIntOrZero(cols[1]), "accY" to parseIntOrZero(cols[2]), "accZ" to parseIntOrZero(cols[3])))
      }
    } else if (!waveData.isNullOrEmpty()) {
      // The string form expects "key:value" pairs joined by ";", for example "green:12;accX:3"
      // gives {green=12, accX=3}. A pair whose ':' is at index 0 is skipped, and rows without accX
      // are dropped.
      for (line in waveData.split("\r\n", "\n")) {
        if (samples.size >= 256) break
        if (line.isBlank()) continue
        val cols = HashMap<String, Int>()
        for (pair in line.split(";")) {
          val idx = pair.indexOf(':')
          if (idx > 0) cols[pair.substring(0, idx).trim()] = parseIntOrZero(pair.substring(idx + 1))
        }
        if (cols.containsKey("accX")) samples.add(cols)
      }
    }
    // No event is sent when no sample survives parsing, and at most 256 samples go out per event.
    if (samples.isEmpty()) return
    emitEvent("onWaveform", mapOf("seq" to serialNumber, "count" to samples.size, "declaredCount" to numberOfData, "samples" to samples, "timestamp" to System.currentTimeMillis(), "source" to source))
  }

  /**
   * null, blank or non-integer text becomes 0: " 42 " gives 42, while "4.2" and "abc" give 0.
   */
  private fun parseIntOrZero(raw: String?): Int = raw?.trim()?.toIntOrNull() ?: 0

  /** 测量完成事件：温度以 0.01 度为单位上报。 */
  internal fun measurementDone(metric: String, heart: Int, hrv: Int, stress: Int, temp: Int, bloodOxygen: Int = 0): Map<String, Any> {
    val value = when (metric) {
      "bloodOxygen" -> bloodOxygen
      "temperature" -> temp
      else -> heart
    }
    return mapOf(
      "type" to "done:$metric",
      "value" to if (metric == "temperature") value / 100.0 else value.toDouble(),
      "extra" to hrv.toDouble(),
      "progress" to 100,
      "heartRate" to heart.toDouble(),
      "hrv" to hrv.toDouble(),
      "stress" to stress.toDouble(),
      "bloodOxygen" to bloodOxygen.toDouble(),
      "temperature" to temp / 100.0,
      "timestamp" to System.currentTimeMillis() / 1000,
    )
  }

  /**
   * Code 4 becomes TIMEOUT when the message contains 超时 and BUSY otherwise; codes without a case
   * map to UNKNOWN.
   */
  internal fun measurementError(metric: String, code: Int, message: String?): Map<String, Any> {
    val reason = when (code) {
      0 -> "NOT_WORN"
      2 -> "CHARGING"
      4 -> if (message != null && message.contains("超时")) "TIMEOUT" else "BUSY"
      5 -> "TIMEOUT"
      else -> "UNKNOWN"
    }
    return mapOf(
      "type" to "error:$metric",
      "value" to code.toDouble(),
      "extra" to 0.0,
      "progress" to 0,
      "reason" to reason,
      "message" to (message ?: ""),
      "timestamp" to System.currentTimeMillis() / 1000,
    )
  }

  internal fun measurementEvent(type: String, value: Number, extra: Number, progress: Int): Map<String, Any> {
    return mapOf(
      "type" to type,
      "value" to value.toDouble(),
      "extra" to extra.toDouble(),
      "progress" to progress,
      "timestamp" to System.currentTimeMillis() / 1000,
    )
  }

  /**
   * Temperature uses its own code table: here 2 means NOT_WORN, whereas measurementError maps 0 to
   * NOT_WORN and 2 to CHARGING.
   */
  internal fun temperatureError(code: Int): Map<String, Any> {
    val reason = when (code) {
      2 -> "NOT_WORN"
      3 -> "BUSY"
      4 -> "CHARGING"
      5 -> "TIMEOUT"
      else -> "UNKNOWN"
    }
    return mapOf(
      "type" to "error:temperature",
      "value" to code.toDouble(),
      "extra" to 0.0,
      "progress" to 0,
      "reason" to reason,
      "message" to "",
      "timestamp" to System.currentTimeMillis() / 1000,
    )
  }

  /**
   * stages are converted to Int, and a null array becomes an empty list, so JS always receives a
   * list.
   */
  internal fun sleepToMap(sleep: GoMoreSleep): Map<String, Any?> {
    return mapOf(
      "resType" to sleep.resType,
      "type" to sleep.type,
      "startTs" to sleep.startTs,
      "endTs" to sleep.endTs,
      "totalSleepTime" to sleep.totalSleepTime,
      "waso" to sleep.waso,
      "efficiency" to sleep.efficiency,
      "wakeNumMinutes" to sleep.wakeNumMinutes,
      "remNumMinutes" to sleep.remNumMinutes,
      "lightNumMinutes" to sleep.lightNumMinutes,
      "deepNumMinutes" to sleep.deepNumMinutes,
      "score" to sleep.score,
      "stages" to (sleep.stages?.map { it.toInt() } ?: emptyList()),
    )
  }

  /**
   * A failing sendEvent is only logged, so listener code that emits events continues with its own
   * cleanup.
   */
  internal fun emitEvent(event: String, body: Map<String, Any?>) {
    try {
      sendEvent(event, body)
    } catch (e: Throwable) {
      Log.w("ChipletRingModule", "事件发送失败（已忽略）: $event", e)
    }
  }

  /**
   * Check order: SDK, then token, then measuring. The first failure rejects and returns false, so
   * callers must return at once.
   */
  private fun checkReadyOrReject(promise: Promise): Boolean {
    if (!initSdkOrReject(promise)) return false
    if (!BLEService.isGetToken()) {
      promise.reject("ERR_RING_NOT_CONNECTED", "戒指未连接", null)
      return false
    }
    if (measuring) {
      promise.reject("ERR_RING_BUSY", "已有测量进行中", null)
      return false
    }
    return true
  }

  /**
   * Wraps initSdk so that any thrown error, including a cached initError, becomes an
   * ERR_RING_SDK_INIT rejection.
   */
  private fun initSdkOrReject(promise: Promise): Boolean {
    return try {
      initSdk()
      true
    } catch (e: Throwable) {
      promise.reject("ERR_RING_SDK_INIT", "戒指 SDK 不可用: ${e.message}", e)
      false
    }
  }

  internal fun tryFindRingFeedback(enabled: Boolean) {
    try {
      // Failures are logged, not rethrown, so flashLed's 3s finish runs regardless.
      if (enabled) LmAPILite.START_FIND_RING() else LmAPILite.STOP_FIND_RING()
    } catch (e: Throwable) {
      Log.w("ChipletRingModule", "tryFindRingFeedback(enabled=$enabled) failed: ${e.javaClass.simpleName}: ${e.message}")
    }
  }

  internal fun resolveCapabilities(bean: SystemControlLiteBean?) {
    // Returns at once when no query is pending, for example after the 10s timeout rejected it.
    if (capabilitiesPromise == null) return
    capabilitiesTimeout?.let { handler.removeCallbacks(it) }
    capabilitiesTimeout = null

    if (bean == null) {
      capabilitiesPromise?.reject("ERR_RING_CAPS", "设备未返回能力信息", null)
      capabilitiesPromise = null
      return
    }

    // Each feature is true when its field is nonzero. bloodPressure is true if either of its two
    // fields is nonzero, and battery and collectionInterval pass through unchanged.
    val result = mapOf(
      "heartRate" to (bean.heartRate != 0),
      "bloodOxygen" to (bean.blood != 0),
      "hrv" to (bean.variability != 0),
      "stress" to (bean.pressure != 0),
      "temperature" to (bean.temperature != 0),
      "ecg" to (bean.electrocardiogram != 0),
      "sport" to (bean.sport != 0),
      "stepCounting" to (bean.stepCounting != 0),
      "womenHealth" to (bean.womenHealth != 0),
      "bloodPressure" to (bean.bloodPressure != 0 || bean.bloodPressureSupport != 0),
      "bloodSugar" to (bean.bloodSugar != 0),
      "gomoreSleep" to (bean.gomoreSleep != 0),
      "gomoreAuthorized" to (bean.gomoreAuthorization != 0),
      "battery" to bean.battery,
      "charging" to (bean.chargingStatus != 0),
      "collectionInterval" to bean.collectionInterval,
    )

    capabilitiesPromise?.resolve(result)
    capabilitiesPromise = null
  }

  private fun hasBlePermissions(): Boolean {
    return getRequiredPermissions().all { permission ->
      ContextCompat.checkSelfPermission(reactContext, permission) ==
        PackageManager.PERMISSION_GRANTED
    }
  }

  private fun isBluetoothEnabled(): Boolean {
    val bm = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    // Returns false when the service or adapter is missing, as well as when Bluetooth is off.
    return bm?.adapter?.isEnabled == true
  }

  private fun getRequiredPermissions(): Array<String> {
    // API 31+ needs the scan, connect and fine-location permissions; older versions check only
    // fine location.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
  }

  // ===== System Control =====

  private val systemControlListener = object : ISystemControlListenerLite {
    override fun setBlueToolName(success: Boolean) = resolveCommand("setBlueToolName", success)
    override fun readBlueToolName(code: Int, name: String?) = resolveCommand("readBlueToolName", name ?: "")
    override fun getSerialNum(serial: String?) = resolveCommand("getSerialNum", serial ?: "")
    override fun setSerialNum(success: Boolean) = resolveCommand("setSerialNum", success)
    override fun setCollection(success: Boolean) = resolveCommand("setCollection", success)
    // 设置采集周期后也可能走此回调，按 commandKind 区分
    override fun getCollection(interval: Int) {
      // While setCollection is pending, this reply resolves it with true; otherwise it answers
      // getCollection with the interval.
      if (commandKind == "setCollection") resolveCommand("setCollection", true)
      else resolveCommand("getCollection", interval)
    }
    override fun reset() = resolveCommand("reset", true)
  }

  // ===== SDK Init =====

  private fun initSdk() {
    // The cached failure is rethrown first, so a failed init is never retried. This includes a
    // failure of the reactContext getter at OnCreate.
    initError?.let { throw IllegalStateException("戒指 SDK 初始化失败: ${it.message}", it) }
    if (sdkInitialized && listenerRegistered) return
    try {
      if (!sdkInitialized) {
        LmAPILite.init(reactContext.applicationContext as Application)
        LmAPILite.setDebug(true)
        sdkInitialized = true
      }
      if (!listenerRegistered) {
        LmAPILite.addWLSCmdListener(reactContext, connectionListener)
        listenerRegistered = true
      }
    } catch (e: Throwable) {
      initError = e
      throw IllegalStateException("戒指 SDK 初始化失败: ${e.message}", e)
    }
  }
}
