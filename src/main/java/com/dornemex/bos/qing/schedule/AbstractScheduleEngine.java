package com.dornemex.bos.qing.schedule;

import org.quartz.CronExpression;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The extraction schedule engine; the scheduler itself belongs to the host server.
 */
public abstract class AbstractScheduleEngine {

	private static final int NEXT_FIRE_TIME_COUNT = 5;

	/**
	 * Checks a Quartz cron expression and gives its next fire times after now, as
	 * "yyyy-MM-dd HH:mm:ss" text; fewer, possibly none, when the schedule ends.
	 */
	public static List<String> cronExpression(String cron) throws ParseException {
		// Null or blank text fails with the same exception type as bad syntax.
		if (cron == null || cron.trim().isEmpty()) {
			throw new ParseException("Empty cron expression", 0);
		}
		CronExpression expression = new CronExpression(cron.trim());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<String> times = new ArrayList<String>(NEXT_FIRE_TIME_COUNT);
		// Each fire time is searched after the one before, starting from now.
		Date time = new Date();
		for (int i = 0; i < NEXT_FIRE_TIME_COUNT; i++) {
			// Null means there is no later fire time, such as for a schedule fixed to a past year.
			time = expression.getNextValidTimeAfter(time);
			if (time == null) {
				break;
			}
			times.add(format.format(time));
		}
		return times;
	}

}
