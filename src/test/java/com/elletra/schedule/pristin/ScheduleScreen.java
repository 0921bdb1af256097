package com.elletra.schedule.pristin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elletra.schedule.pristin.schedule.ScheduleActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import schedulesite.ScheduleSite;

/** Opens the schedule screen under Robolectric as the launcher does, against the stand-in site. */
final class ScheduleScreen {
	private ScheduleScreen() {
	}

	/** An entries file for the stand-in site, one "YYYY-MM-DD\ttext" a line. */
	static Path entries(String... lines) throws IOException {
		return Files.write(Files.createTempFile("entries", ".txt"), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	/** Points the app's fetches at the stand-in site. */
	static ScheduleSite pointAt(ScheduleSite site) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(site.port()));
		return site;
	}

	/** Starts the manifest's launcher activity, as the launcher does. */
	static ActivityController<? extends Activity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** Joins the fetch thread, then runs what it posted to the main thread. */
	static void fetched() throws InterruptedException {
		joined();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Joins the fetch thread alone. */
	static void joined() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(ScheduleActivity.class.getName() + "$")) {
				thread.join();
			}
		}
	}

	/** The rows on screen: "date|day|type|content", or the text of the no-data row. */
	static List<String> rows(Activity activity) {
		ListView list = activity.findViewById(R.id.listView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView noData = row.findViewById(R.id.item_nocontent);
			rows.add(noData != null ? noData.getText().toString()
					: text(row, R.id.item_date) + "|" + text(row, R.id.item_day) + "|"
							+ text(row, R.id.item_mark) + "|" + text(row, R.id.item_content));
		}
		return rows;
	}

	/** Lifts a finger on the view, the way a tap reaches it through the window. */
	static void touch(Activity activity, int id) {
		View view = activity.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		View window = activity.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.now_month)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
