/*
 * On each call, returns the activity's default ViewModelProvider.Factory, read when invoked rather
 * than captured at construction.
 */
package com.ixmerio.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class MainActivityFactoryProvider1(
  private val activity: ComponentActivity,
) : Function0<ViewModelProvider.Factory> {
  public override operator fun invoke(): ViewModelProvider.Factory = this.activity.defaultViewModelProviderFactory
}
