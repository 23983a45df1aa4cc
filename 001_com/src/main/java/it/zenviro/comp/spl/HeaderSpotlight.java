/*
 * Spotlight variant that always reports the HistoryCtx attribute as present, with the fixed value
 * "F04SPL", and always has hints on, whatever the setup says.
 */
package it.zenviro.comp.spl;

public class HeaderSpotlight extends SpotLight {
	private static final long serialVersionUID = 1L;

	public HeaderSpotlight() {
		super();
	}
	
	public HeaderSpotlight(String id) {
		super(id);
	}
	
	@Override
	public boolean existsAndNotEmptyAttribute(String attribute) {
		// The attribute name is matched case-insensitively, as in getAttributeValue below, so both
		// overrides agree.
		if (HISTORY_CTX.equalsIgnoreCase(attribute)) {
			return true;
		}
		return super.existsAndNotEmptyAttribute(attribute);
	}
	
	@Override
	public String getAttributeValue(String attribute) {
		if (HISTORY_CTX.equalsIgnoreCase(attribute)) {
			return "F04SPL";
		}
		return super.getAttributeValue(attribute);
	}
	
	@Override
	public boolean isHints() {
		return true;
	}
	
}
