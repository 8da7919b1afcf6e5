package lifecycle

typealias ActivityLifecycle = app.customtabs.Navigator
