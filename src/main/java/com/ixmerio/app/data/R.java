package com.ixmerio.app.data;

public final class R {
  private R() {}
}
