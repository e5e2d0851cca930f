/*
 * Formats an integer setting value as display text. The offset is added first, then the result is
 * divided by divisor and shown with two decimals unless divisor is 1, and the unit is appended
 * after a space. Example: offset 0, divisor 10 and unit "s" turn 15 into "1.50 s".
 */
package com.ralnelia.gkbd.util;

public class ValueFormatter {
	public String unit;
	public int minimum;
	public int maximum;
	public int divisor;
	public int offset;

	public static final String VALUE_PLACE_HOLDER = "##_value_##";
	
	
	public ValueFormatter(String unit, int minimum, int maximum, int divisor, int offset) {
		this.unit = unit == null ? "" : unit;
		this.minimum = minimum;
		this.maximum = maximum;
		this.divisor = divisor;
		// A divisor of 0 is stored as 1, so formatValue never divides by zero and prints a whole
		// number.
		if ( this.divisor == 0 ) this.divisor = 1;
		this.offset = offset;
	}	

	
	public String formatValue(int value) {
		StringBuffer sb = new StringBuffer();
		value += offset;
		if ( this.divisor == 1 ) {
			sb.append(String.format("%d", value));
		}
		else {
			// String.format uses the default locale, so the decimal separator may be a comma.
			sb.append(String.format("%.02f", (float) value / this.divisor));
		}
		if ( unit.length() > 0 ) {
			sb.append(" ");
			sb.append(unit);
		}
		return sb.toString(); 
	}
	
	/**
	 * Only the first placeholder is replaced, and text without a placeholder is returned
	 * unchanged.
	 */
	public String replacePlaceholder(String value, int valueInt) {
		if ( value == null ) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		int index = value.indexOf(VALUE_PLACE_HOLDER);
		if ( index > -1 ) {
			if ( index > 0 ) {
				sb.append(value.substring(0, index));
			}
			sb.append(formatValue(valueInt));
			index += VALUE_PLACE_HOLDER.length();
			if ( index < value.length() ) {
				sb.append(value.substring(index));
			}
			sb.append("");
		}
		else {
			sb.append(value);
		}
		
		return sb.toString();
	}
}
