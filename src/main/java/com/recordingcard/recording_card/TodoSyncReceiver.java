package com.recordingcard.recording_card;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.todo.TodoSyncHelper;

import java.util.List;

import kotlin.Pair;

/**
 * The todo check's alarm: fetches the todos to notify off the main thread, shows them, marks them
 * notified, and schedules the next check.
 */
public final class TodoSyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                SharedPreferences prefs = app.getSharedPreferences("todo_sync", 0);
                String token = prefs.getString("token", "");
                String baseUrl = prefs.getString("base_url", "");
                String json = TodoSyncHelper.INSTANCE.fetchPendingNotify(baseUrl, token);
                // The first list is marked as new and the second as remind; an empty list skips
                // its call.
                Pair<List<Integer>, List<Integer>> ids = TodoSyncHelper.INSTANCE.parsePendingTodos(app, json);
                if (!ids.getFirst().isEmpty()) {
                    TodoSyncHelper.INSTANCE.markNotified(baseUrl, token, "new", ids.getFirst());
                }
                if (!ids.getSecond().isEmpty()) {
                    TodoSyncHelper.INSTANCE.markNotified(baseUrl, token, "remind", ids.getSecond());
                }
            } catch (Exception e) {
                // An HTTP error or bad JSON only waits for the next check.
                Log.w("TodoSync", "todo check failed", e);
            } finally {
                TodoSyncHelper.INSTANCE.scheduleNextCheck(app);
                pending.finish();
            }
        }, "todo-sync").start();
    }
}
