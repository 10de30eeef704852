/*
 * Stand-in for the ring vendor's SDK (no registry serves it): the capability flags (nonzero:
 * supported) and the state that the ring reports after a bind, connect or refresh.
 */
package com.lm.sdk.mode

class SystemControlLiteBean {
  var heartRate = 0
  var blood = 0
  var variability = 0
  var pressure = 0
  var temperature = 0
  var electrocardiogram = 0
  var sport = 0
  var stepCounting = 0
  var womenHealth = 0
  var bloodPressure = 0
  var bloodPressureSupport = 0
  var bloodSugar = 0
  var gomoreSleep = 0
  var gomoreAuthorization = 0
  var battery = 0
  var chargingStatus = 0
  var collectionInterval = 0
}
