package app.device

typealias DeviceIdProvider = app.customtabs.DeviceIdProvider

typealias ActivityLifecycle = app.customtabs.Navigator
