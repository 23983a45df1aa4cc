/*
 * Builds one JavaScript array literal per table row for a Graph, writing the axis values first and
 * the series values after them. With a single timeline, each axis column is written according to
 * its type and feeds the graph's max/min. A timeline split across a date column and a time column
 * is merged into one Date. OHLC or candlestick charts with exactly four series reorder those
 * series.
 */
package com.telbetix.util;

import it.zenviro.comp.graph.Graph;
import it.zenviro.comp.graph.GraphType;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;
import it.zenviro.webapp.telbetix.model.TelbetixObjectFormatter;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang.StringEscapeUtils;

public class TelbetixToJavascriptUtils {

    public static List<String> extractRows(Graph g, List<Column> series) {
	List<String> rows = new ArrayList<>(); // rows are Strings because they are evaluated in JS

	// Each row also updates the graph's max/min as a side effect.
	g.getData().getRows().forEach(row -> {
	    StringBuilder sb = new StringBuilder("[");

	    if (!g.hasTimelineOnMultipleAxes()) {
		boolean success = true;
		for (Column c : g.getAxes()) {
		    TelbetixObject so = row.get(c.getCode());

		    if (c.isDate() || c.isTimestamp()) {
			if (so == null || so.asDate() == null) {
			    // A missing date on a date or timestamp axis drops the whole row: the return below
			    // leaves this lambda call only, so later rows still run.
			    success = false;
			    break;
			}
			sb.append(formatDateValue(so, null));
		    } else if (c.isTime()) {
			// pass the smop with the time, for getting the time.
			// Passing the date we could get incorrect / null
			// value for this axis
			sb.append(formatDateValue(null, so));
		    } else if (c.isNumber()) {
			// The English locale gives a dot as the decimal separator, which JavaScript can parse.
			sb.append(new TelbetixObjectFormatter().format(so, Locale.ENGLISH));
		    } else {
			// Text prefers getTesto and falls back to getCodice.
			String objAsString = null == so.getTesto() ? so.getCodice() : so.getTesto();

			sb.append("'").append(StringEscapeUtils.escapeJavaScript(objAsString)).append("'");
		    }

		    g.updateMaxAndMin(so);
		}
		if (!success) {
		    return;
		}
	    } else {
		TelbetixObject dateAxisObj = row.get(g.getResolvedAttrValue(SetupFieldType.EXA_DATE_AXIS));
		TelbetixObject timeAxisObj = row.get(g.getResolvedAttrValue(SetupFieldType.EXA_TIME_AXIS));

		String axisValue = formatDateValue(dateAxisObj, timeAxisObj);

		sb.append(axisValue);

		g.updateMaxAndMinOnMultipleAxis(dateAxisObj, timeAxisObj);
	    }

	    // Series are expected as open, high, low, close (indexes 0 to 3) and are written in the
	    // order low, open, close, high.
	    if (isCandlestick(g) && series.size() == 4) {
		Column low = series.get(2);
		TelbetixObject so = row.get(low.getCode());

		sb.append(appendTelbetixObjectAsNumber(so, g));

		Column open = series.get(0);
		so = row.get(open.getCode());

		sb.append(appendTelbetixObjectAsNumber(so, g));

		Column close = series.get(3);
		so = row.get(close.getCode());

		sb.append(appendTelbetixObjectAsNumber(so, g));

		Column high = series.get(1);
		so = row.get(high.getCode());

		sb.append(appendTelbetixObjectAsNumber(so, g));
	    } else {
		series.forEach(c -> {
		    TelbetixObject so = row.get(c.getCode());
		    if (c.isDate()) {
			sb.append(", ").append(formatDateValue(so, null));
		    } else if (c.isTime()) {
			sb.append(", ").append(formatDateValue(null, so));
		    } else if (c.isTextObj()) {
			sb.append(", '").append(StringEscapeUtils.escapeJavaScript(so.getCodice())).append("'");
		    } else {
			// asNumber is appended as is, so a null number appears as the JavaScript literal null.
			sb.append(", ").append(so.asNumber()).append("");
		    }
		    if (Optional.ofNullable(g.getShowMarks()).orElse(Boolean.FALSE)) {
			sb.append(", '").append(StringEscapeUtils.escapeJavaScript(so.getCodice())).append("'");
		    }
		});
	    }
	    sb.append("]");
	    rows.add(sb.toString());
	});
	return rows;
    }

    private static String formatDateValue(TelbetixObject dateAxisObj, TelbetixObject timeAxisObj) {
	// The date is passed as epoch milliseconds, so the script receives the exact instant that the
	// calendar holds.
	return "new Date(" + fromObjToCalendar(dateAxisObj, timeAxisObj).getTimeInMillis() + ")";
    }

    private static Calendar fromObjToCalendar(TelbetixObject dateAxisObj, TelbetixObject timeAxisObj) {
	// With no date object, the calendar starts from the current moment, so a time-only value lands
	// on today's date. A time object with no readable time leaves the date's own time unchanged.
	Calendar cal = Calendar.getInstance();
	if (dateAxisObj != null) {
	    cal.setTime(dateAxisObj.asDate());
	}
	if (timeAxisObj != null) {
	    LocalTime lt = timeAxisObj.asLocalTime();
	    if (null != lt) {
		cal.set(Calendar.HOUR_OF_DAY, lt.getHour());
		cal.set(Calendar.MINUTE, lt.getMinute());
		cal.set(Calendar.SECOND, lt.getSecond());
	    }
	}
	return cal;
    }

    static boolean isCandlestick(Graph g) {
	// A graph that mixes several types is never treated as a candlestick.
	if (g.getGraphTypes().size() > 1) {
	    return false;
	}
	return GraphType.OHLC.equals(g.getMainGraphType()) || GraphType.CANDLESTICK.equals(g.getMainGraphType());
    }

    private static StringBuilder appendTelbetixObjectAsNumber(TelbetixObject so, Graph g) {
	// The leading comma has no following space, unlike the ", " used in the other series branch.
	StringBuilder sb = new StringBuilder(",").append(so.asNumber()).append("");
	if (Optional.ofNullable(g.getShowMarks()).orElse(Boolean.FALSE)) {
	    sb.append(", '").append(StringEscapeUtils.escapeJavaScript(so.getCodice())).append("'");
	}
	return sb;
    }
}
