/*
 * Shows one month's schedule in a list, filled from a web page that is parsed into rows. onCreate
 * sets up the list and its adapter, takes the current month and calls setCalendar, and the two
 * arrow images step the month back or forward and call setCalendar again. setCalendar works out
 * the year and month, builds the page address and, when connected, clears the shared mListData and
 * calls process. A background thread in process downloads and parses the page and posts the rows
 * back to the main thread. The adapter reads mListData directly and turns the arrows back on each
 * time it builds a row.
 */
package com.elletra.schedule.pristin.schedule;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elletra.schedule.pristin.CheckWiFiMobile;
import com.elletra.schedule.pristin.DialogAppExit;
import com.elletra.schedule.pristin.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class ScheduleActivity extends Activity {
	private ListView scheduleList;
	private ScheduleAdapter scheduleAdapter = null;
	private ProgressDialog progressDialog;
	
	private Source source;
	private URL scheduleUrl;
	private String url;
	private static String URL_PRIMARY = "http://www.pledis.co.kr/m/html/artist/pristin/KOR/schedule";
	
	/**
	 * Shared by setCalendar, the runnable posted from process and ScheduleAdapter, and changed
	 * only on the main thread.
	 */
	ArrayList <ListData> mListData = new ArrayList <ListData>();
	
	/**
	 * Kept in java.util.Date form: year minus 1900 and a zero-based month. The arrows change mm
	 * with no range check, because setCalendar's parameters shadow these fields and its normalised
	 * values are never written back.
	 */
	int yyyy;
	int mm;
	/**
	 * Set by setCalendar, for example "2017-03", and read by process to turn each row's day into a
	 * weekday.
	 */
	private String yearMonth;
	
	boolean backKey;
	private long backKeyPressedTime = 0;
	
	/**
	 * A new holder is made for every row. Placeholder rows fill only mContent.
	 */
	public class ViewHolder {
		public TextView mDate;
		public TextView mDay;
		public TextView mType;
		public TextView mContent;
	}
	
	
    /**
     * Dismisses any progress dialog so it is not left open while the activity is stopped.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	if(progressDialog != null)
    		progressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_main);
        
        scheduleList = findViewById(R.id.listView);
        scheduleAdapter = new ScheduleAdapter(this);
        scheduleList.setAdapter(scheduleAdapter);
        
   		Date today = new Date();
   		// getYear gives, for example, 117 for 2017, and getMonth runs from 0 for January to 11.
   		yyyy = today.getYear();
   		mm = today.getMonth();
   		
        setCalendar(yyyy, mm);
        
   		ImageView image_pre = findViewById(R.id.pre);
   		image_pre.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					break;
				// Both arrows stay disabled until the adapter draws a row, or setCalendar finds no
				// connection, which stops a second fetch starting while one is running.
				case MotionEvent.ACTION_UP:
					
					findViewById(R.id.pre).setEnabled(false);
					findViewById(R.id.next).setEnabled(false);
					findViewById(R.id.pre).setClickable(false);
					findViewById(R.id.next).setClickable(false);
					
					// mm may reach -1 here. setCalendar rolls that into December of the year
					// before.
					mm--;
					setCalendar(yyyy, mm);
					
					break;
			    }
			    // Returning false leaves the event unconsumed.
			    return false;
			}
		});
   		
   		ImageView image_next = findViewById(R.id.next);
   		image_next.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					
					findViewById(R.id.pre).setEnabled(false);
					findViewById(R.id.next).setEnabled(false);
					findViewById(R.id.pre).setClickable(false);
					findViewById(R.id.next).setClickable(false);
					
					mm++;
					setCalendar(yyyy, mm);
					
					break;
			    }
			    return false;
			}
		});
    }
    
    private void setCalendar(int yyyy, int mm) {
        Date date = new Date();
   		// The day is set to 15 before the month changes, so a date such as the 31st cannot roll
   		// into the following month when the target month is shorter.
   		date.setDate(15);
   		date.setYear(yyyy);
   		date.setMonth(mm);
   		// Reads back the normalised values. With yyyy 117 and mm -1, this gives 116 and 11, which
   		// display as "2016. 12".
   		yyyy = date.getYear();
   		mm = date.getMonth();
   		
   		String year1 = Integer.toString(yyyy + 1900);
   		String month1 = Integer.toString(mm + 1);
   		
   		// Pads single-digit months, so mm 2 becomes "3" and then "03". The page query and the
   		// yearMonth date parse both use this padded form.
   		if(month1.length()==1)
   		{
   			month1 = "0"+month1;
   		}
   		
   	  	TextView tvToday = findViewById(R.id.now_month);
   	  	tvToday.setText(year1 + ". " + month1);
   	  	
   	  	url = URL_PRIMARY + "?year=" + year1 +"&month=" + month1;
   	  	yearMonth = year1+"-"+month1;
        
        CheckWiFiMobile cwm = new CheckWiFiMobile(this); // 생성자
        boolean chk = cwm.test(); // wifi or mobile
        // Without a connection, no fetch starts, the list is left as it was and the arrows are
        // enabled again.
        if (chk) {
	        try {
	        	// Clearing first empties the list while the new month loads, and keeps the old
	        	// rows from being mixed with the new ones in the later addAll.
	        	mListData.clear();
	        	scheduleAdapter.notifyDataSetChanged();
	            process();
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
        } else {
			findViewById(R.id.pre).setEnabled(true);
			findViewById(R.id.next).setEnabled(true);
			findViewById(R.id.pre).setClickable(true);
			findViewById(R.id.next).setClickable(true);
        }
    }
    
    /* 
	* Fetches and parses the schedule page in the background
	*/
	private void process() throws IOException {
		// The background thread fills this list; the main thread hands it to the adapter.
		final ArrayList <ListData> rows = new ArrayList <ListData>();
		new Thread() { 
			@Override 
			public void run() {
				
				// The dialog is created through a main-looper handler because this code runs on
				// the background thread.
				Handler progressHandler = new Handler(Looper.getMainLooper());
				progressHandler.postDelayed(new Runnable() {
					public void run() {
						progressDialog = ProgressDialog.show(ScheduleActivity.this, "", getText(R.string.get_schedule));
					}
				}, 0);
				
				InputStream html = null;
		    	try {
		    		// scheduleUrl and source are activity fields, written here from the background
		    		// thread.
		    		scheduleUrl = new URL(url);
		    		html = scheduleUrl.openStream();
		    		source = new Source(new InputStreamReader(html, "utf-8"));
		    		source.fullSequentialParse();
		    		
		    	} catch(Exception e) {
		    		// A page that can't be read shows the no-data row, not the previous month's.
		    		source = null;
		    	}
		    	
		    	String no_schedule = (String)getText(R.string.no_schedule);
		    	
		    	// A page with no dl element counts as having no schedule.
		    	if(source == null || source.getAllElements("dl").size() == 0)
    			{
    				rows.add(new ListData("", "", "", no_schedule));
    				
    			}
		    	else
		    	{
		    		// The second ul element on the page (index 1) is taken as the schedule list,
		    		// with one li per day.
		    		Element el_ul = source.getAllElements("ul").get(1);
		    		
    				if(el_ul.getAllElements("li").size() == 0)
        			{
	    				rows.add(new ListData("", "", "", no_schedule));
	    				
        			
        			}
		    		else
		    		{
			    		// Each li is read inside its own try, so one malformed day only drops its
			    		// own rows.
			    		for (int e_li = 0; e_li < el_ul.getAllElements("li").size(); e_li++) {
			    			try {
			    				
					    		Element ul_li = el_ul.getAllElements("li").get(e_li);
					    		
					    		//날짜
					    		String bcs_date = ul_li.getAllElements("a").get(0).getContent().toString();
					    		// The text before "월 " is the month, and the two characters after
					    		// it are the day. For example, "3월 05" gives bc_month "3", bc_date
					    		// "05" and bc_date_final "3-05". Without "월 " both parts stay
					    		// empty, and the date parse below throws for that li.
					    		int substring_idx = bcs_date.indexOf("월 "); // 원하는 문자를 찾는다.
					    		String bc_month = "";
					    		String bc_date = "";
					    		if( substring_idx > -1 ) {
					    			bc_month = bcs_date.substring(0, substring_idx);
					    			bc_date = bcs_date.substring(substring_idx+2, substring_idx+4);
					    		}
					    		
					    		String bc_date_final = bc_month + "-" + bc_date;
					    		
					    		// Each dt is one event on that day and gives one row. An exception
					    		// in any dt also skips the later dt entries of the same li.
					    		for(int i=0; i<ul_li.getAllElements("dt").size(); ++i) {
						    		
						    		//구분, 내용
						    		String bc_type = "";
						    		String bc_content = "";
						    		Element li_dt = ul_li.getAllElements("dt").get(i);
						    		String contents = li_dt.getAllElements("em").get(0).getContent().toString();
		    	    				
		    	    				// The em text is split at its first space. "[공연] Concert"
		    	    				// gives type "[공연]", shown as "Show", and content "Concert".
		    	    				// Text with no space leaves both empty.
		    	    				int space_idx = contents.indexOf(" "); // 원하는 문자를 찾는다.
							    		
							    	if( space_idx > -1 ) {
							    		bc_type = contents.substring(0, space_idx);
							    		bc_content = contents.substring(space_idx+1);
							    	}
						    			
						    		// Labels not listed below are shown as they are.
						    		String bc_type_change = bc_type;
						    		if (bc_type.equals("[라디오]")) {
						    			bc_type_change = "Radio";
						    		} else if (bc_type.equals("[TV방송]")) {
						    			bc_type_change = "TV";
						    		} else if (bc_type.equals("[공연]")) {
						    			bc_type_change = "Show";
						    		} else if (bc_type.equals("[이벤트]")) {
						    			bc_type_change = "Event";
						    		} else if (bc_type.equals("[]")) {
						    			bc_type_change = "Rec";
						    		} else if (bc_type.equals("[기타]")) {
						    			bc_type_change = "Etc";
						    		}
						    		
						    		//요일
						    		String bc_day = "";
						    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						    		// The weekday comes from the displayed month plus the parsed
						    		// day, for example "2017-03-05". The month taken from the page
						    		// text is used only for display.
						    		Date nDate = dateFormat.parse(yearMonth + "-" + bc_date);
						    		
						    		Calendar cal = Calendar.getInstance();
						    		cal.setTime(nDate);
						    		
						    		int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
						    		
						    		if(day_of_week == Calendar.SUNDAY)
						    		{
						    			bc_day = "Sun";
						    		}
						    		else if(day_of_week == Calendar.MONDAY)
						    		{
						    			bc_day = "Mon";
						    		}
						    		else if(day_of_week == Calendar.TUESDAY)
						    		{
						    			bc_day = "Tue";
						    		}
						    		else if(day_of_week == Calendar.WEDNESDAY)
						    		{
						    			bc_day = "Wed";
						    		}
						    		else if(day_of_week == Calendar.THURSDAY)
						    		{
						    			bc_day = "Thu";
						    		}
						    		else if(day_of_week == Calendar.FRIDAY)
						    		{
						    			bc_day = "Fri";
						    		}
						    		else if(day_of_week == Calendar.SATURDAY)
						    		{
						    			bc_day = "Sat";
						    		}
						    		
						    		rows.add(new ListData(bc_date_final, bc_day, bc_type_change, bc_content));
					    		}
			    			} catch (Exception e) {
			    				e.printStackTrace();
			    			}
			    		}
		    		}
		    	}
		    	
		    	// Adapter updates, the rows among them, must run on the main thread. The try block
		    	// covers a dialog that is null or already dismissed.
		    	Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.postDelayed(new Runnable() {
					public void run() {
						//notifyDataSetChanged
						try {
							// This runs on the main thread, so the list the adapter reads is never
							// changed while it draws.
							mListData.addAll(rows);
							scheduleAdapter.notifyDataSetChanged();
				    		progressDialog.dismiss();
				    		
				    	} catch(Exception e) {
				    		e.printStackTrace();
				    	}
					}
				}, 0);
			}
			
		}.start();
	}
	
	private boolean isInternetCon() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when there is an active network that is both available and connected.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
	}
	
	@Override
	public void onBackPressed() {
		// Back opens the exit dialog instead of closing the activity at once.
		Dialog dl = new DialogAppExit(this, ScheduleActivity.this);
		dl.show();
	}
	
	/**
	 * Counts and items come straight from the outer mListData, so every change to it needs
	 * notifyDataSetChanged.
	 */
	public class ScheduleAdapter extends BaseAdapter {
		private Context mContext = null;
		
		public ScheduleAdapter(Context context) {
			mContext = context;
		}
		@Override
		public int getCount() {
			return mListData.size();
		}
		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Item ids are just list positions.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListData mData = mListData.get(position);
			View v ;
			
			// Parsed rows always hold at least "-" as their date, so only the no-data placeholder
			// at the top matches here.
			if(position == 0 && mData.mDate.equals(""))
			{
				// convertView is not reused, and every call inflates a fresh row.
				ViewHolder holder = new ViewHolder();
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.schedule_itemstyle_no_data, null);
				
				holder.mContent = v.findViewById(R.id.item_nocontent);
				
				v.setTag(holder);
				
				holder.mContent.setText(mData.mContent);
				
				// Drawing any row re-enables the arrows, which ends the lock set by the touch
				// handlers.
				findViewById(R.id.pre).setEnabled(true);
				findViewById(R.id.next).setEnabled(true);
				findViewById(R.id.pre).setClickable(true);
				findViewById(R.id.next).setClickable(true);
			}
			else
			{
				ViewHolder holder = new ViewHolder();
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.schedule_itemstyle, null);
				
				holder.mDate = v.findViewById(R.id.item_date);
				holder.mDay = v.findViewById(R.id.item_day);
				holder.mType = v.findViewById(R.id.item_mark);
				holder.mContent = v.findViewById(R.id.item_content);
				
				v.setTag(holder);
				 
				 // The date is drawn bold and the type in blue, both through HTML markup.
				 holder.mDate.setText(Html.fromHtml("<b>"+mData.mDate+"</b>"));
				 holder.mDay.setText(mData.mDay);
				 holder.mType.setText(Html.fromHtml("<font color=blue>"+mData.mType+"</font>"));
				 holder.mContent.setText(mData.mContent);
				 
				 findViewById(R.id.pre).setEnabled(true);
				 findViewById(R.id.next).setEnabled(true);
				 findViewById(R.id.pre).setClickable(true);
				 findViewById(R.id.next).setClickable(true);
			}
			
			return v;
		}
	}
	
}
