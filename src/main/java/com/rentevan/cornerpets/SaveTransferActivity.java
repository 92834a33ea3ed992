/*
 * Lets the user save a backup string to a document they pick, or read a picked document's text
 * back in, then reports the outcome to PetService. A "backup" extra selects export and its absence
 * selects import. The picker result is handled on a worker thread, which moves at most LIMIT units
 * of data and then hands the result back to the UI thread.
 */
package com.rentevan.cornerpets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class SaveTransferActivity extends Activity {
	private static final int EXPORT = 41;
	private static final int IMPORT = 42;
	/**
	 * For export this bounds the string's char count; for import it bounds the bytes read.
	 */
	private static final int LIMIT = 200_000;
	private String backup;

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		backup = saved == null ? getIntent().getStringExtra("backup") : saved.getString("backup");
		// On recreation the backup comes from saved state, and returning here keeps the picker
		// from being launched a second time.
		if (saved != null) return;
		try {
			if (backup != null) {
				// An oversized backup is routed into the catch below, so the user is told to copy
				// the content instead.
				if (backup.length() > LIMIT) throw new IOException();
				Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json");
				save.putExtra(Intent.EXTRA_TITLE, "corner-pets-backup.json");
				startActivityForResult(save, EXPORT);
			} else startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT);
		} catch (Exception e) { complete(null, "파일 선택을 열지 못했어요. 백업 내용을 복사해 보관할 수도 있어요."); }
	}
	@Override public void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("backup", backup); }

	@Override protected void onActivityResult(int code, int result, Intent data) {
		super.onActivityResult(code, result, data);
		if (result != RESULT_OK || data == null || data.getData() == null) { complete(null, "파일 선택을 취소했어요."); return; }
		new Thread(() -> {
			String content = null, message;
			try {
				if (code == EXPORT) {
					// Mode "wt" truncates, so a shorter backup leaves no stale trailing bytes.
					try (OutputStream out = getContentResolver().openOutputStream(data.getData(), "wt")) {
						if (out == null) throw new IOException();
						out.write(backup.getBytes(StandardCharsets.UTF_8));
					}
					message = "백업 파일을 저장했어요.";
				} else {
					try (InputStream raw = getContentResolver().openInputStream(data.getData()); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
						if (raw == null) throw new IOException();
						byte[] buffer = new byte[4096]; int read;
						// Checked before writing, e.g. 198,000 buffered plus 4,096 read is
						// 202,096, which exceeds 200,000 and aborts.
						while ((read = raw.read(buffer)) != -1) { if (bytes.size() + read > LIMIT) throw new IOException("size"); bytes.write(buffer, 0, read); }
						content = bytes.toString("UTF-8");
					}
					message = "백업 내용을 확인해 주세요.";
				}
			} catch (Exception e) { message = "파일을 읽거나 저장하지 못했어요. 파일과 저장 공간을 확인해 주세요."; }
			String finalContent = content, finalMessage = message;
			runOnUiThread(() -> complete(finalContent, finalMessage));
		}, "corner-pets-file").start();
	}
	private void complete(String content, String message) {
		Intent done = new Intent(this, PetService.class).setAction("SAVE_TRANSFER_RESULT").putExtra("message", message);
		// Only a successful import carries content; export and failures send the message alone.
		if (content != null) done.putExtra("import", content);
		startForegroundService(done); finish();
	}
}
