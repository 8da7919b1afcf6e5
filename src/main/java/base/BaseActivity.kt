package base

import android.app.Activity

/** Base of the SDK's own activities. */
abstract class BaseActivity : Activity()
