package com.zensavex.and.nzg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Unity's part and no more. Android (Robolectric) creates MyApplication; this
 * creates, starts and resumes UnityPlayerActivity, then makes the game's calls of the file named
 * by -Dcalls (one "type<TAB>data" a line, default examples/calls.txt) and prints what Unity
 * receives and the SDK screen each call opened.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame {
    @Test
    public void play() throws Exception {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] call = line.split("\t", 2);
            System.out.println("> " + call[0] + " " + (call.length > 1 ? call[1] : ""));
            UnityPlayerActivity.call_by_game(call[0], call.length > 1 ? call[1] : "");
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; ) {
                String type = started.getStringExtra("type");
                System.out.println("  screen: " + started.getComponent().getShortClassName() + " " + (type == null ? "(login)" : type));
            }
        }
    }
}
