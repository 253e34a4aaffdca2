/*
 * On each call, returns the wrapped activity's ViewModelStore, so view models resolve against that
 * activity's own store.
 */
package com.ixmerio.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class MainActivityStoreProvider2(
  private val activity: ComponentActivity,
) : Function0<ViewModelStore> {
  public override operator fun invoke(): ViewModelStore = this.activity.viewModelStore
}
