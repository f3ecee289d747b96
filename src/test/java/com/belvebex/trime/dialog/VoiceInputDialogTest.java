/*
 * Tests the speech-engine chooser by showing VoiceInputDialog on the application and reading the
 * list of the latest AlertDialog. The entries depend on whether ThemeManager holds a client, on
 * the installed RecognitionService implementations, and on the saved "recognition_service"
 * preference.
 */
package com.belvebex.trime.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.RecognitionService;
import android.widget.ListView;
import com.androlua.LuaApplication;
import com.belvebex.trime.AiClient;
import com.belvebex.trime.theme.ThemeManager;
import com.belvebex.trime.util.Function;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VoiceInputDialogTest {
  private final LuaApplication app = LuaApplication.getInstance();

  @After
  public void tearDown() {
    // The client is static, so clearing it keeps the AI entry from leaking into later tests.
    ThemeManager.setAsrClient(null);
  }

  private ListView show() {
    new VoiceInputDialog(app).show();
    return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
  }

  private static List<Object> entries(ListView list) {
    List<Object> entries = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) entries.add(list.getItemAtPosition(i));
    return entries;
  }

  @Test
  public void withoutAsrClientOffersFixedEnginesAndPreselectsVivo() {
    ListView list = show();
    assertEquals(List.of("默认", "vivo"), entries(list));
    // With nothing saved, "vivo" at position 1 is preselected, not the first entry.
    assertEquals(1, list.getCheckedItemPosition());
  }

  @Test
  public void offersAiAndInstalledServicesAndSavesTheChosenEntry() {
    // Any client makes the dialog add "AI大模型"; this test never calls it.
    ThemeManager.setAsrClient(new AiClient("http://localhost/v1", "k"));
    ResolveInfo service = new ResolveInfo();
    service.serviceInfo = new ServiceInfo();
    service.serviceInfo.packageName = "org.speech";
    service.serviceInfo.name = "org.speech.Recognizer";
    service.serviceInfo.applicationInfo = new ApplicationInfo();
    service.nonLocalizedLabel = "Speech";
    // Registers a fake recognition service. It is listed as label/package/class.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    // "ai" matches the installed-looking "ai" entry at index 3, not "AI大模型" at index 2, because
    // matching is by exact text.
    Function.saveString(app, "recognition_service", "ai");

    ListView list = show();
    assertEquals(List.of("默认", "vivo", "AI大模型", "ai", "Speech/org.speech/org.speech.Recognizer"), entries(list));
    assertEquals(3, list.getCheckedItemPosition());
    // Clicking position 4 saves that entry's full label/package/class text.
    shadowOf(list).performItemClick(4);
    assertEquals("Speech/org.speech/org.speech.Recognizer", Function.getPref(app).getString("recognition_service", null));
  }

  @Test
  public void savedValueMatchingNoEntryPreselectsTheFirst() {
    Function.saveString(app, "recognition_service", "Gone/uninstalled/Service");
    // A saved value that matches no entry preselects position 0, "默认", unlike the no-value case,
    // which preselects "vivo".
    assertEquals(0, show().getCheckedItemPosition());
  }
}
