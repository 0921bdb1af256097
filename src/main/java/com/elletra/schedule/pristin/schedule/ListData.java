/*
 * Holds one schedule row's date, weekday, type label and content, each as a plain string.
 */
package com.elletra.schedule.pristin.schedule;

public class ListData {
	public String mDate;
	public String mDay;
	public String mType;
	public String mContent;
	
	public ListData() {
		
	}
	
	public ListData(String date, String day, String type, String content) {
		mDate = date;
		mDay = day;
		mType = type;
		mContent = content;
	}
}
