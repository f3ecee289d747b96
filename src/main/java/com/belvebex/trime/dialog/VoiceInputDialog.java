/*
 * Builds a single-choice dialog of speech recognition engines and stores the picked entry as the
 * "recognition_service" preference. The list starts with two fixed entries and adds two more when
 * the theme supplies an ASR client. It then appends every installed recognition service found
 * through the package manager. The stored value preselects its matching row, and each tap writes
 * the chosen display string straight back.
 */
package com.belvebex.trime.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.RecognitionService;

import com.androlua.LuaApplication;
import com.belvebex.trime.theme.ThemeManager;
import com.belvebex.trime.util.Function;

import java.util.ArrayList;
import java.util.List;

public class VoiceInputDialog {
  private final AlertDialog mDialog;

  public VoiceInputDialog(Context ctx) {
    ArrayList<String>items = new ArrayList<>();
    items.add("默认");
    items.add("vivo");
    if (ThemeManager.getAsrClient()!=null) {
      items.add("AI大模型");
      items.add("ai");
    }
    try {
      // A failing package query is only logged, so the dialog still opens with the fixed entries.
      reloadInstalledRecognitionService(ctx.getPackageManager(), items);
    } catch (Exception e) {
      e.printStackTrace();
    }
    String[] engines = new String[items.size()];
    items.toArray(engines);
    final var prefs = Function.getPref(ctx);
    String val = prefs.getString("recognition_service", "vivo");
    // Stays at row 0 when the saved value matches no entry, for example a service that was later
    // uninstalled. With nothing saved, the fallback "vivo" selects row 1.
    int index = 0;
    for (int i=0; i<engines.length; i++) {
      if (engines[i].equals(val)) {
        index = i;
        break;
      }
    }
    mDialog = new AlertDialog.Builder(ctx)
        .setTitle("语音识别引擎")
        .setSingleChoiceItems(engines, index, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Saved on every tap, with no confirm button; the dialog stays open until it is
            // cancelled or dismissed.
            Function.saveString(LuaApplication.getInstance(), "recognition_service", engines[which]);
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }

  /**
   * Appends one "label/package/serviceClass" entry per service answering the RecognitionService
   * intent. Returns the package of the last system-flagged service in query order, or null if
   * there is none; the constructor ignores this value.
   */
  public static String reloadInstalledRecognitionService(
      PackageManager pm, List<String> engines) {
    String defaultPackageName = null;
    final List<ResolveInfo> availableRecognitionServices =
        pm.queryIntentServices(
            new Intent(RecognitionService.SERVICE_INTERFACE), PackageManager.MATCH_DEFAULT_ONLY);
    for (ResolveInfo ri : availableRecognitionServices) {
      final ServiceInfo si = ri.serviceInfo;
      final ApplicationInfo ai = si.applicationInfo;
      final String packageName = si.packageName;
      final CharSequence label = ri.loadLabel(pm);
      final boolean isSystemPackage =
          ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);

      // Overwritten on each match, so the last system service in the list wins.
      if (isSystemPackage) defaultPackageName = packageName;
      engines.add(label + "/" + packageName + "/" + si.name);
    }
    return defaultPackageName;
  }

  public void show() {
    mDialog.show();
  }
}
