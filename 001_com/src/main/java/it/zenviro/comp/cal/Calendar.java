/*
 * Holds a calendar component's setup and runtime state. Column names and flags are read from setup
 * attributes through the inherited getResolvedAttrValue and existsAndNotEmptyAttr. The events,
 * initial date, time zone and cache are plain fields that callers set and read back. The
 * show-as-week flag decides getViewType, and getViewType decides the view name that getPfView
 * returns.
 */
package it.zenviro.comp.cal;

import it.zenviro.comp.ComponentType;
import it.zenviro.comp.TelbetixDataComponent;
import it.zenviro.setup.SetupFieldType;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * calendar
 * 
 *  
 */
public class Calendar extends TelbetixDataComponent {

	private static final long serialVersionUID = 1L;

	/**
	 * WEEK and MONTH are the only values getViewType returns; getPfView maps WEEK to "agendaWeek"
	 * and any other value to "month".
	 */
	public final static int WEEK = 1;

	public static final int MONTH = 0;

	/**
	 * @return the cache
	 */
	public Object getCache() {
		return cache;
	}

	/**
	 * @param cache
	 *            the cache to set
	 */
	public void setCache(Object cache) {
		this.cache = cache;
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.CAL;
	}

	/**
	 * Returns null, not the resolved value, when the attribute is absent or empty. The from-hour,
	 * to-hour, style and title getters follow the same rule.
	 */
	public String getDateColumn() {
		if (existsAndNotEmptyAttr(SetupFieldType.CAL_DAT_COL)) {
			return getResolvedAttrValue(SetupFieldType.CAL_DAT_COL);
		} else {
			return null;
		}
	}

	public List<TelbetixCalendarEvent> getEvents() {
		return events;
	}

	public String getFromHour() {
		if (existsAndNotEmptyAttr(SetupFieldType.CAL_INI_COL)) {
			return getResolvedAttrValue(SetupFieldType.CAL_INI_COL);
		} else {
			return null;
		}
	}

	/**
	 * Unlike the guarded column getters, this one has no existence check and returns whatever
	 * getResolvedAttrValue gives for a missing attribute; getImageColumn does the same.
	 */
	public String getIconColumn() {
		return getResolvedAttrValue(SetupFieldType.CAL_ICO_COL);
	}
	
	public String getImageColumn() {
		return getResolvedAttrValue(SetupFieldType.CAL_IMG_COL);
	}

	// data iniziale da cui far partire il calendario
	public Date getInitialDate() {
		return initialDate;
	}

	public String getInitialDateFromSetup() {
		return getResolvedAttrValue(SetupFieldType.CAL_INITIAL_DATE);
	}

	/**
	 * restituisce la vista del calendario
	 * 
	 * @return
	 */
	public String getPfView() {
		switch (getViewType()) {
		case WEEK:
			return "agendaWeek";
		default:
			return "month";
		}
	}

	@Override
	public List<ComponentType> getViewAs() {
		return VIEWAS_TABLE;
	}

	public String getStyleColumn() {
		if (existsAndNotEmptyAttr(SetupFieldType.CAL_STY_COL)) {
			return getResolvedAttrValue(SetupFieldType.CAL_STY_COL);
		} else {
			return null;
		}
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public String getTitleColumn() {
		if (existsAndNotEmptyAttr(SetupFieldType.CAL_TIT_COL)) {
			return getResolvedAttrValue(SetupFieldType.CAL_TIT_COL);
		} else {
			return null;
		}
	}

	public String getToHour() {
		if (existsAndNotEmptyAttr(SetupFieldType.CAL_FIN_COL)) {
			return getResolvedAttrValue(SetupFieldType.CAL_FIN_COL);
		} else {
			return null;
		}
	}

	public int getViewType() {
		// WEEK only when the show-as-week attribute resolves to "Yes" in any letter case; a
		// missing attribute gives MONTH.
		return isShowAsWeek() ? WEEK : MONTH;
	}

	public boolean isShowAsWeek() {
		return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.CAL_SHOW_AS_WEEK));
	}

	/**
	 * verifica se ha la data iniziale
	 * 
	 * @return
	 */
	public boolean hasInitialDate() {
		return existsAndNotEmptyAttr(SetupFieldType.CAL_INITIAL_DATE);
	}

	/**
	 * @return the draggable
	 */
	@Override
	public boolean isDraggable() {
		// Only a case-insensitive "Yes" enables dragging; "Y", "true" or a missing attribute all
		// give false.
		return "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.CAL_DRAG));
	}

	/**
	 * indica se viene settato aDaOra
	 * 
	 * @return
	 */
	public boolean isFromHourToHour() {
		// With no setup there are no attributes to read, so the method returns false before
		// calling the hour getters.
		if (setup == null) {
			return false;
		}
		String daOra = getFromHour();
		String aOra = getToHour();
		// Both bounds must be non-null and non-empty; a from-hour column with no to-hour column
		// gives false.
		return daOra != null && !daOra.isEmpty() && aOra != null && !aOra.isEmpty();
	}

	public boolean isShowNavigation() {
		// An absent or empty attribute defaults to showing navigation; when it is set, only "Yes"
		// gives true, so "No" gives false.
		return existsAndNotEmptyAttr(SetupFieldType.CAL_SHOW_NAVIGATION)
				? "Yes".equalsIgnoreCase(getResolvedAttrValue(SetupFieldType.CAL_SHOW_NAVIGATION))
				: true;
	}

	public Calendar() {
		super();
	}

	public Calendar(String name) {
		super(name);
	}

	/**
	 * @param events
	 *            the events to set
	 */
	public void setEvents(List<TelbetixCalendarEvent> events) {
		this.events = events;
	}

	/**
	 * @param initialDate
	 *            the initialDate to set
	 */
	public void setInitialDate(Date initialDate) {
		this.initialDate = initialDate;
	}

	public void setPfView(String pfView) {
		// Ignores the argument; the view is always derived from the setup by getPfView.
		return;
	}

	/**
	 * @param timezone
	 *            the timeZone to set
	 */
	public void setTimeZone(TimeZone timezone) {
		this.timeZone = timezone;
	}

	/**
	 * Opaque object, only stored and returned by this class.
	 */
	private Object cache;

	// lista di eventi del calendario
	private List<TelbetixCalendarEvent> events;

	// data iniziale da cui far partire il calendario
	private Date initialDate;

	/**
	 * Starts as the JVM default time zone until setTimeZone replaces it.
	 */
	private TimeZone timeZone = java.util.TimeZone.getDefault();

}
