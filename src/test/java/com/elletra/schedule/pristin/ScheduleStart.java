package com.elletra.schedule.pristin;

import static com.elletra.schedule.pristin.ScheduleScreen.*;

import android.app.Activity;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schedulesite.ScheduleSite;

/**
 * The app's start on these machines: opens the launcher activity under Robolectric against the
 * stand-in schedule site, with entries for the current month, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=ScheduleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleStart {
	@Test
	public void start() throws Exception {
		LocalDate today = LocalDate.now();
		ScheduleSite site = pointAt(new ScheduleSite(entries(today.withDayOfMonth(1) + "\t[라디오] Radio guest",
				today + "\t[TV방송] Music Bank", today + "\t[공연] Concert")));
		Activity activity = launch().get();
		fetched();
		System.out.println(title(activity));
		for (String row : rows(activity)) {
			System.out.println(row);
		}
		site.stop();
	}
}
