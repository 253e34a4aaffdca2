/*
 * Supplies the CreationExtras used when creating view models for the given activity. A
 * caller-supplied producer is tried first, and the activity's default extras are the fallback.
 */
package com.ixmerio.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class MainActivityExtrasProvider1(
  private val extrasProducer: Function0<CreationExtras>?,
  private val activity: ComponentActivity,
) : Function0<CreationExtras> {
  public override operator fun invoke(): CreationExtras {
      val producer: Function0<CreationExtras>? = extrasProducer
      val extras: CreationExtras
      // The default is used in two cases: when no producer was passed, or when the producer yields
      // null.
      if (producer != null) {
        val produced: CreationExtras? = producer.invoke()
        if (produced != null) {
          extras = produced
        } else {
          extras = this.activity.defaultViewModelCreationExtras
        }
      } else {
        extras = this.activity.defaultViewModelCreationExtras
      }

      return extras
    }
}
