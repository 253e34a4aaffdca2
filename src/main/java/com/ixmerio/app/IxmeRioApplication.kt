package com.ixmerio.app

import android.app.Application

/**
 * The manifest's application: holds the app-wide parts that activities reach through
 * `application as IxmeRioApplication`.
 */
class IxmeRioApplication : Application()
