/*
 * Robolectric tests that launch the app's launcher activity against a local ScheduleSite HTTP
 * server, reached through the proxy properties that pointAt sets. Each test builds the server from
 * an entries file, launches, then calls fetched() to join the fetch thread and drain the main
 * looper before reading the title and the rows as "date|day|type|content" strings. The shared site
 * field lets @After stop whichever server a test left last, so a test that swaps servers stops the
 * old one itself.
 */
package com.elletra.schedule.pristin;

import static com.elletra.schedule.pristin.ScheduleScreen.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import schedulesite.ScheduleSite;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
	/**
	 * JUnit makes a new instance per test, so each test reads the date once and derives all its
	 * dates and expected titles from it.
	 */
	private final LocalDate today = LocalDate.now();
	private ScheduleSite site;

	@After
	public void stopSite() {
		site.stop();
	}

	@Test
	public void opensOnTheCurrentMonth() throws Exception {
		site = pointAt(new ScheduleSite(entries()));
		Activity activity = launch().get();
		// launch() returns while the fetch thread may still run, so nothing on screen is checked
		// before this.
		fetched();

		assertEquals(month(today), title(activity));
		assertEquals(1, site.requests.size());
		// The month is zero-padded in the query, e.g. month 3 gives "month=03"; the URI is the
		// failure message.
		assertTrue(site.requests.get(0), site.requests.get(0).endsWith(String.format("?year=%d&month=%02d",
				today.getYear(), today.getMonthValue())));
	}

	@Test
	public void listsARowForEachEntry() throws Exception {
		LocalDate fifth = today.withDayOfMonth(5);
		LocalDate twelfth = today.withDayOfMonth(12);
		// The next-month line is left out of this month's page because the server keeps only lines
		// with this month's YYYY-MM- prefix.
		site = pointAt(new ScheduleSite(entries(fifth + "\t[TV방송] Music Bank", fifth + "\t[팬미팅] Fan meeting",
				twelfth + "\t[라디오] Radio guest", today.plusMonths(1) + "\t[공연] Next month")));
		Activity activity = launch().get();
		fetched();

		String m = Integer.toString(today.getMonthValue());
		// Month is unpadded, day two digits; an unmapped tag such as the fan meeting one is shown
		// as written; same-day entries keep file order.
		assertEquals(asList(m + "-05|" + day(fifth) + "|TV|Music Bank", m + "-05|" + day(fifth) + "|[팬미팅]|Fan meeting",
				m + "-12|" + day(twelfth) + "|Radio|Radio guest"), rows(activity));
	}

	@Test
	public void anEmptyMonthShowsTheNoScheduleRow() throws Exception {
		site = pointAt(new ScheduleSite(entries()));
		Activity activity = launch().get();
		fetched();
		String noSchedule = activity.getString(R.string.no_schedule);
		assertEquals(singletonList(noSchedule), rows(activity));

		// a dl elsewhere, but no li in the second ul
		site.stop();
		// Only li items of the second ul count as days, so the dl inside the first ul must yield
		// no row.
		site = page("<ul><li><dl><dt><em>[기타] Menu</em></dt></dl></li></ul><ul></ul>");
		activity = launch().get();
		fetched();
		assertEquals(singletonList(noSchedule), rows(activity));

		// a site that can't be reached on the first load
		site.stop();
		// The proxy still points at the stopped server's port, so the fetch fails, yet the
		// no-schedule row must appear instead of an empty list.
		activity = launch().get();
		fetched();
		assertEquals(singletonList(noSchedule), rows(activity));
	}

	@Test
	public void arrowsShowTheMonthBeforeAndAfter() throws Exception {
		LocalDate next = today.plusMonths(1).withDayOfMonth(3);
		// A date in last year's December makes the back arrow cross a year boundary.
		LocalDate lastDecember = LocalDate.of(today.getYear() - 1, 12, 24);
		site = pointAt(new ScheduleSite(entries(next + "\t[이벤트] Fan sign", next + "\t[공연] Concert",
				lastDecember + "\t[기타] Christmas")));
		Activity activity = launch().get();
		fetched();

		touch(activity, R.id.next);
		assertEquals(month(next), title(activity));
		// While the new month is being fetched, both arrows are expected to be disabled.
		assertFalse(activity.findViewById(R.id.pre).isEnabled());
		assertFalse(activity.findViewById(R.id.next).isEnabled());
		// the list is told of every change to the rows that its adapter reads
		ListView list = activity.findViewById(R.id.listView);
		// Joining without draining the looper checks the list between the fetch's end and its
		// posted UI work; the adapter's count must still agree with the list's.
		joined();
		assertEquals(list.getCount(), list.getAdapter().getCount());
		fetched();
		String nextDay = next.getMonthValue() + "-03|" + day(next);
		assertEquals(asList(nextDay + "|Event|Fan sign", nextDay + "|Show|Concert"), rows(activity));
		assertTrue(activity.findViewById(R.id.pre).isEnabled());
		assertTrue(activity.findViewById(R.id.next).isEnabled());

		// Taps back to last December: next's month plus 12 per year ahead, e.g. March of this year
		// gives 3 taps (Feb, Jan, Dec), January of next year gives 13.
		for (int month = next.getMonthValue() + (next.getYear() - today.getYear()) * 12; month > 0; month--) {
			touch(activity, R.id.pre);
			fetched();
		}
		assertEquals((today.getYear() - 1) + ". 12", title(activity));
		assertEquals(singletonList("12-24|" + day(lastDecember) + "|Etc|Christmas"), rows(activity));

		// a month that can't be fetched after one that could
		site.stop();
		touch(activity, R.id.next);
		// A failed fetch must replace the rows of the last good month, not leave them.
		fetched();
		assertEquals(singletonList(activity.getString(R.string.no_schedule)), rows(activity));
	}

	@Test
	public void withoutAConnectionNoFetchStarts() throws Exception {
		site = pointAt(new ScheduleSite(entries(today + "\t[TV방송] Music Bank")));
		// The application's shadowed ConnectivityManager, whose network entries the activity's
		// connectivity check reads.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		connect(connectivity, ConnectivityManager.TYPE_WIFI, false);
		connect(connectivity, ConnectivityManager.TYPE_MOBILE, false);
		Activity activity = launch().get();
		fetched();
		assertTrue(site.requests.isEmpty());
		// Offline, not even the no-schedule row is shown.
		assertTrue(rows(activity).isEmpty());

		// Wi-Fi alone is enough
		connect(connectivity, ConnectivityManager.TYPE_WIFI, true);
		activity = launch().get();
		fetched();
		assertEquals(1, site.requests.size());
		assertEquals(1, rows(activity).size());

		// an arrow tapped once the connection is lost is enabled again
		connect(connectivity, ConnectivityManager.TYPE_WIFI, false);
		// Offline, the tap starts no fetch, so the arrows come back enabled and the request count
		// stays at 1.
		touch(activity, R.id.next);
		assertTrue(activity.findViewById(R.id.pre).isEnabled());
		assertTrue(activity.findViewById(R.id.next).isEnabled());
		assertEquals(1, site.requests.size());
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		site = pointAt(new ScheduleSite(entries()));
		Activity activity = launch().get();
		fetched();

		// Back does not finish the activity directly; it must open DialogAppExit.
		activity.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DialogAppExit);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		// Each back press builds a new dialog, so the latest one is looked up again.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_app_exit).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void stoppingDismissesTheProgressDialog() throws Exception {
		CountDownLatch asked = new CountDownLatch(1);
		// asked tells the test the fetch reached the server; answer holds the page back, so the
		// progress dialog is surely showing.
		CountDownLatch answer = new CountDownLatch(1);
		site = pointAt(new ScheduleSite(entries()) {
			@Override
			protected String page(int year, int month) throws IOException {
				asked.countDown();
				try {
					answer.await();
				} catch (InterruptedException e) {
					// page may only throw IOException, so an interrupt is wrapped.
					throw new IOException(e);
				}
				return super.page(year, month);
			}
		});
		ActivityController<? extends Activity> controller = launch();
		// The 10-second bound makes the test fail rather than hang if no fetch starts.
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// Runs the main-thread work posted so far, which includes showing the progress dialog.
		shadowOf(Looper.getMainLooper()).idle();

		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(controller.get().getText(R.string.get_schedule), shadowOf(progress).getMessage());
		// Stopping the activity must dismiss the dialog while the fetch is still blocked.
		controller.pause().stop();
		assertFalse(progress.isShowing());
		answer.countDown();
		// Releasing the page and joining lets the fetch thread end before @After stops the server.
		fetched();
	}

	@Test
	public void theParserSkipsWhatItCannotRead() throws Exception {
		LocalDate sixth = today.withDayOfMonth(6);
		int m = today.getMonthValue();
		// The first li has no month in its link and yields no row; the second has no space after
		// its tag, so its row keeps date and day but empty type and content.
		site = page("<ul><li>Menu</li></ul><ul>"
				+ "<li><a>05일</a><dl><dt><em>[TV방송] No month in the link</em></dt></dl></li>"
				+ "<li><a>" + m + "월 06일</a><dl><dt><em>[TV방송]NoSpace</em></dt></dl></li></ul>");
		Activity activity = launch().get();
		fetched();

		assertEquals(singletonList(m + "-06|" + day(sixth) + "||"), rows(activity));
	}

	/** The stand-in site answering every month with this page. */
	private ScheduleSite page(String html) throws IOException {
		// Year, month and the entries file are ignored, while the handler still records each
		// request.
		return pointAt(new ScheduleSite(entries()) {
			@Override
			protected String page(int year, int month) {
				return html;
			}
		});
	}

	private static void connect(ConnectivityManager connectivity, int type, boolean connected) {
		// Arguments after the state are type, subtype 0, available, then connected, which follows
		// the flag.
		shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
	}

	private static String month(LocalDate date) {
		// E.g. month 7 gives the year, ". " and "07".
		return String.format("%d. %02d", date.getYear(), date.getMonthValue());
	}

	private static String day(LocalDate date) {
		// Locale.US fixes the expected weekday as a short English name such as "Mon", whatever the
		// default locale.
		return date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
	}
}
