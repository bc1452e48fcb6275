package com.zalrotro.pethealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Shared steps of the tests: start a screen, run the main looper, wait for background work, read views, rows, cursors and times. */
final class TestSupport {

	private TestSupport() {
	}

	/** Runs what is queued on the main looper (clicks, dialogs, AsyncTask results). */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (AsyncTask work on its own thread); fails after 20 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 20000000000L;
		idle();
		while (!condition.call()) {
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
			idle();
		}
	}

	/** Starts a screen with the intent its caller sends and runs what its start queued. */
	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The view the list's adapter makes for a row, whether or not it is on screen. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Local time in milliseconds, month 0-based as Calendar's. */
	static long time(int year, int month, int day, int hour, int minute) {
		return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
	}

	/** Returns the cursor's row count and closes it. */
	static int count(Cursor cursor) {
		int n = cursor.getCount();
		cursor.close();
		return n;
	}
}
