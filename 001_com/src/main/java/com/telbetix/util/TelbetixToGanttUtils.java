/*
 * Renders a Gantt component as JavaScript by merging a Velocity template, loaded from the
 * classpath, with a context built from the component's table and a list of JavaScript array
 * literals, one per row. getRows resolves the start-date and description columns, falling back to
 * the first visible date column and the first visible text column, and formats each row with
 * ROW_PATTERN. Rows without a start date are skipped. A null component, missing data or an empty
 * table yields null.
 */
package com.telbetix.util;

import it.zenviro.comp.gantt.Gantt;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;

public class TelbetixToGanttUtils {

    /**
     * Fields, in order: id, description, group, start Date, end Date, null, progress,
     * dependencies. Months come from Calendar.MONTH and are zero-based, which matches the
     * JavaScript Date constructor.
     */
    private static final String ROW_PATTERN = "[\"%s\", \"%s\", %s, new Date(%d, %d, %d, %d, %d, %d), new Date(%d, %d, %d, %d, %d, %d), null, %d, %s]";

    public static String ganttToJavascript(Gantt t) throws Exception {

	if (t == null || t.getData() == null || t.getData().getRows().isEmpty()) {
	    return null;
	}

	// A new engine, set up to load templates from the classpath, is created and initialised on
	// every call.
	VelocityEngine ve = new VelocityEngine();
	Properties props = new Properties();
	props.put("resource.loader", "class");
	props.put("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
	ve.init(props);

	Template template = ve.getTemplate("/com/telbetix/util/gantt.vm", StandardCharsets.UTF_8.name());
	TelbetixVelocityContext context = TelbetixVelocityContext.createTelbetixTableVelocityContext(t.getData());
	context.put("comp", t);
	context.put("rows", getRows(t));

	StringWriter sw = new StringWriter();

	template.merge(context, sw);

	return sw.toString();

    }

    private static List<String> getRows(Gantt t) {
	List<String> rows = new ArrayList<String>();
	String dateColumn = t.getDateColumn();
	if (dateColumn == null) {
	    Column col = t.getData().getVisibleColumns().stream().filter(c -> c.isDate()).findFirst().orElse(null);
	    if (col != null) {
		dateColumn = col.getCode();
	    }
	}
	String descrColumn = t.getDescriptionColumn();
	if (descrColumn == null) {
	    Column col = t.getData().getVisibleColumns().stream().filter(c -> c.getColumnObject().isText()).findFirst().orElse(null);
	    if (col != null) {
		descrColumn = col.getCode();
	    }
	}
	// If either column cannot be resolved, no rows are produced and the template receives an empty
	// list.
	if (dateColumn != null && descrColumn != null) {
	    String startHourColumn = t.getStartHour();
	    String endDateColumn = t.getEndDateColumn();
	    String endHourColumn = t.getEndHour();
	    String eventKey = t.getEventKeyColumn();
	    String eventDep = t.getEventDependencies();
	    String grpCol = t.getGroupColumn();

	    for (it.zenviro.transformer.table.Row row : t.getData().getRows()) {
		String id;
		if (eventKey != null) {
		    id = row.get(eventKey).getCodice();
		} else {
		    // Without an event key column, the row's "RowId" value serves as the id.
		    id = row.get("RowId").getCodice();
		}
		Date startDate = row.get(dateColumn).asDate();
		if (startDate == null) {
		    continue;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		int startYear = cal.get(Calendar.YEAR);
		int startMonth = cal.get(Calendar.MONTH);
		int startDay = cal.get(Calendar.DAY_OF_MONTH);
		int startHour;
		int startMinute;
		int startSecond;
		if (startHourColumn != null) {
		    LocalTime lt = row.get(startHourColumn).asLocalTime();
		    startHour = lt.getHour();
		    startMinute = lt.getMinute();
		    startSecond = lt.getSecond();
		} else {
		    // Without a start-hour column, the task starts at midnight.
		    startHour = 0;
		    startMinute = 0;
		    startSecond = 0;
		}
		int endYear;
		int endMonth;
		int endDay;
		if (endDateColumn != null && row.get(endDateColumn) != null && row.get(endDateColumn).asDate() != null) {
		    cal.setTime(row.get(endDateColumn).asDate());
		    endYear = cal.get(Calendar.YEAR);
		    endMonth = cal.get(Calendar.MONTH);
		    endDay = cal.get(Calendar.DAY_OF_MONTH);
		} else {
		    // Without an end date, the task ends the next day; for example, a start on day 31
		    // gives day 32, which JavaScript's Date rolls into the following month.
		    endYear = startYear;
		    endMonth = startMonth;
		    endDay = startDay + 1;
		}
		int endHour;
		int endMinute;
		int endSecond;
		if (endHourColumn != null) {
		    LocalTime lt = row.get(endHourColumn).asLocalTime();
		    endHour = lt.getHour();
		    endMinute = lt.getMinute();
		    endSecond = lt.getSecond();
		} else {
		    endHour = 0;
		    endMinute = 0;
		    endSecond = 0;
		}
		int progress = getProgress(t, row);
		String dependencies;
		// Dependencies are emitted only when both the event key and the dependency column are set.
		// Otherwise %s prints the JavaScript literal null.
		if (eventKey != null && eventDep != null) {
		    dependencies = "'" + StringEscapeUtils.escapeJavaScript(row.get(eventDep).getCodice()) + "'";
		} else {
		    dependencies = null;
		}
		String group = getGrouping(grpCol, row);
		rows.add(String.format(ROW_PATTERN, StringEscapeUtils.escapeJavaScript(id), StringEscapeUtils.escapeJavaScript(row.get(descrColumn).getCodice()),
			group, startYear, startMonth, startDay, startHour, startMinute,
			startSecond, endYear, endMonth, endDay, endHour, endMinute, endSecond, progress, dependencies));
	    }
	}
	return rows;
    }

    private static String getGrouping(String grpCol, it.zenviro.transformer.table.Row row) {
	if (grpCol != null) {
	    // The group value is quoted and escaped; without a group column the literal null is
	    // returned instead.
	    return "'" + StringEscapeUtils.escapeJavaScript(row.get(grpCol).getCodice()) + "'";
	} else {
	    return "null";
	}
    }

    private static int getProgress(Gantt t, Row row) {
	// The progress column is resolved again for every row, falling back to the first visible
	// progress-bar column; with none, progress is 0.
	String progressCol = t.getProgressColumn();
	if (progressCol == null) {
	    Column col = t.getData().getVisibleColumns().stream().filter(c -> c.getColumnObject().isProgressBar()).findFirst().orElse(null);
	    if (col != null) {
		progressCol = col.getCode();
	    }
	}
	if (progressCol != null) {
	    // intValue truncates, so 42.7 becomes 42.
	    return row.get(progressCol).asNumber().intValue();
	}
	return 0;
    }

}
