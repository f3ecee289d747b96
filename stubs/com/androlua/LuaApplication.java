// Stand-in for the Lua runtime's Application class, which is outside code that no registry
// serves: only the running application, as getInstance() hands it to the input method's classes.
package com.androlua;

import android.app.Application;

public class LuaApplication extends Application {
  private static LuaApplication sInstance;

  public static LuaApplication getInstance() {
    return sInstance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    sInstance = this;
  }
}
