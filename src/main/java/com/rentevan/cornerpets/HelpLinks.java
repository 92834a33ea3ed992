package com.rentevan.cornerpets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens a lesson's help page in the browser.
 */
public final class HelpLinks {
    private static final String ORIGIN = "https://updates.example/corner-pets/help/";

    /**
     * A lesson is 1 to 40 lowercase letters, digits or '-'; any other opens nothing.
     */
    public static void open(Context context, String lesson) {
        if (lesson == null || !lesson.matches("[a-z0-9-]{1,40}")) return;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + lesson + ".html")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "도움말을 열 앱이 없어요. 브라우저를 확인해 주세요.", Toast.LENGTH_LONG).show();
        }
    }
}
