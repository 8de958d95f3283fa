/*
 * Maps a schedule to and from XML attributes on a node the caller supplies. Reading checks that
 * the cron text is valid and that the times are numbers, and wraps any failure in
 * ScheduleModelParseException.
 */
package com.dornemex.bos.qing.schedule.model;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.schedule.exception.ScheduleModelParseException;

import org.quartz.CronExpression;

/**
 * The extraction schedule of a model, kept as attributes of the ExtractSchedule element: cron,
 * enabled, startTime and endTime (epoch millis). An empty or missing element is an empty,
 * disabled schedule.
 */
public class Schedule {

	private String cron;
	private boolean enabled;
	private Long startTime;
	private Long endTime;

	/**
	 * Attributes are written only when they are set, so reading the same node back restores them;
	 * a false enabled flag is omitted and reads back as false.
	 */
	public void toXml(IXmlElement node) {
		if (cron != null) {
			node.setAttribute("cron", cron);
		}
		if (enabled) {
			node.setAttribute("enabled", "true");
		}
		if (startTime != null) {
			node.setAttribute("startTime", startTime.toString());
		}
		if (endTime != null) {
			node.setAttribute("endTime", endTime.toString());
		}
	}

	/**
	 * A null node leaves every field as it was, which is the empty, disabled state only on a fresh
	 * object; any other node overwrites all four fields, and a missing attribute becomes null or
	 * false.
	 */
	public void fromXml(IXmlElement node) throws ScheduleModelParseException {
		if (node == null) {
			return;
		}
		cron = node.getAttribute("cron");
		// A missing cron is allowed, but a present one must pass the Quartz check before the rest
		// is read.
		if (cron != null && !CronExpression.isValidExpression(cron)) {
			throw new ScheduleModelParseException("Invalid cron expression: " + cron);
		}
		enabled = "true".equals(node.getAttribute("enabled"));
		startTime = readTime(node, "startTime");
		endTime = readTime(node, "endTime");
	}

	/**
	 * For example, a startTime of abc throws ScheduleModelParseException with the
	 * NumberFormatException as its cause, and a missing attribute gives null.
	 */
	private static Long readTime(IXmlElement node, String name) throws ScheduleModelParseException {
		String value = node.getAttribute(name);
		if (value == null) {
			return null;
		}
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException ex) {
			throw new ScheduleModelParseException("Invalid " + name + ": " + value, ex);
		}
	}

}
