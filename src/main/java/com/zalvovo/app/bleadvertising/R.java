package com.zalvovo.app.bleadvertising;

public final class R {
  private R() {}
}
