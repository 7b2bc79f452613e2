/*
 * Holds a time zone ID together with its raw offset and display name, and builds at construction
 * the fixed label that toString returns, in the form "(GMT+05:30) name (ID)".
 */
package com.selmevik.workflow.core.utils.general;

public class TimeZone
{
	private String displayName;
	private String timeZoneID;
	private int rawOffset;

	private String representation;

	public TimeZone(String timeZoneID)
	{
		this.timeZoneID = timeZoneID;

		// An unknown ID resolves to GMT in java.util.TimeZone, so the offset becomes 0 while the
		// given ID is still kept.
		java.util.TimeZone timeZone = java.util.TimeZone.getTimeZone(timeZoneID);
		this.rawOffset = timeZone.getRawOffset();

		String offset = "GMT";
		if (rawOffset != 0)
		{
			// The absolute millisecond offset is split into whole hours and leftover minutes:
			// 19800000 gives 5 hours and 330-300=30 minutes, which prints as GMT+05:30.
			int hoursOffset = Math.abs(rawOffset) / 1000 / 60 / 60;
			int minutesOffset = Math.abs(rawOffset) / 1000 / 60 - hoursOffset * 60;

			if (rawOffset > 0)
				offset += "+";
			else
				offset += "-";

			offset += String.format("%02d:%02d", hoursOffset, minutesOffset);
		}

		// Each part that is a space followed by a parenthesized text is removed from the name.
		displayName = timeZone.getDisplayName().replaceAll(" \\([^\\)]+\\)", "");
		representation = "(" + offset + ") " + displayName + " (" + timeZoneID + ")";
	}

	public String GetDisplayName() { return displayName; }
	public String GetTimeZoneID() { return timeZoneID; }
	public int GetRawOffset() { return rawOffset; }

	@Override
	public String toString()
	{
		return representation;
	}
}
