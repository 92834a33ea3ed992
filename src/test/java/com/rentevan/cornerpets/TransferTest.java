package com.rentevan.cornerpets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Save transfers as PetService starts them: SaveTransferActivity, its document picker and the
 * SAVE_TRANSFER_RESULT it sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the transfer screen PetService started, answers its picker and returns the result
     * that reaches PetService, delivered.
     */
    private Intent transfer(Overlay overlay, String pickerAction, int result, File file) throws Exception {
        Overlay.idle();
        assertEquals(View.GONE, overlay.view.getVisibility());
        Activity screen = Robolectric.buildActivity(SaveTransferActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(pickerAction, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, result, file == null ? null : new Intent().setData(Uri.fromFile(file)));
        Intent done = null;
        for (int wait = 0; done == null && wait < 500; wait++) { Thread.sleep(10); Overlay.idle(); done = shadowOf(app).getNextStartedService(); }
        overlay.controller.withIntent(done).startCommand(0, 3);
        assertEquals(View.VISIBLE, overlay.view.getVisibility());
        return done;
    }

    @Test public void exportWritesTheSaveToTheChosenFile() throws Exception {
        Overlay overlay = Overlay.start((String) null).ready();
        File file = File.createTempFile("export", ".json");
        overlay.host.exportSave("{\"version\":3,\"day\":4}");
        transfer(overlay, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, file);
        assertEquals("{\"version\":3,\"day\":4}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("window.onNativeTransferMessage&&window.onNativeTransferMessage(\"백업 파일을 저장했어요.\")", overlay.script());
    }

    @Test public void importGivesThePageTheFileAndRefusesLargeOrCancelled() throws Exception {
        Overlay overlay = Overlay.start((String) null).ready();
        File file = File.createTempFile("import", ".json");
        Files.write(file.toPath(), "{\"version\":3,\"day\":5}".getBytes(StandardCharsets.UTF_8));
        overlay.host.importSave();
        transfer(overlay, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, file);
        assertEquals("window.onNativeImport&&window.onNativeImport(\"{\\\"version\\\":3,\\\"day\\\":5}\")", overlay.script());
        Files.write(file.toPath(), new byte[200001]);
        overlay.host.importSave();
        assertNull(transfer(overlay, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, file).getStringExtra("import"));
        assertEquals("window.onNativeTransferMessage&&window.onNativeTransferMessage(\"파일을 읽거나 저장하지 못했어요. 파일과 저장 공간을 확인해 주세요.\")", overlay.script());
        overlay.host.importSave();
        transfer(overlay, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null);
        assertEquals("window.onNativeTransferMessage&&window.onNativeTransferMessage(\"파일 선택을 취소했어요.\")", overlay.script());
    }
}
