/*
 * Turns one Plan's prices, free-time allowances, duration and expiration into display strings and
 * show/hide flags. Instance methods read the plan given at construction, and time amounts are
 * built by multiplying a period count by the plan's rental increment in seconds, then passing the
 * product to secondsToMeaningfulTime, which needs the Context for unit labels. Amounts in cents go
 * through convertCentsToPriceString.
 */
package com.tornetia.userapp.Utilities;

import android.content.Context;

import com.tornetia.userapp.DatabaseObjects.Plan;
import com.tornetia.userapp.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PlanUIHelper {
	private Context context;
	/**
	 * Every method except getName reads plan without a null check, so plan must be non-null.
	 */
	private Plan plan;
	
	public PlanUIHelper(Plan plan, Context context) {
		super();
		this.context = context;
		this.plan = plan;
	}
	
	public boolean shouldShowFreePeriods() {
		return (getFreePeriodNumber() > 0);
	}
	
	public boolean planIsTotallyFree() {
		return (plan.getRentalBasePrice() == 0 && plan.getRentalRate() == 0);
	}
	
	public boolean noFreeTimeEveryRental() {
		return (plan.getFreePeriodsPerTrip() == 0);
	}
	
	public boolean usesDateBasedExpiration() {
		// Compares against the literal text "null", not a Java null, so getExpiration must return
		// a non-null string.
		return (!plan.getExpiration().equalsIgnoreCase("null"));
	}
	
	/**
	 * @return the free time per trip, in seconds
	 */
	public long getFreePeriodNumber() {
		long rentalIncrement = plan.getRentalIncrement(); 
		int freePeriods = plan.getFreePeriodsPerTrip();
		
		// The int count times the long increment is computed in long; e.g. 2 free periods with a
		// 900-second increment give 1800 seconds.
		return freePeriods * rentalIncrement; 
	}
	
	public String getFreePeriodsText() {
		String freePeriodString = secondsToMeaningfulTime(context, getFreePeriodNumber());
		
		return "First " + freePeriodString + " free";	
	}
	
	public String getIncrementFreeRefillText() {
		
		long increment = plan.getRentalIncrement();
		int freePeriodPerRefill = plan.getFreePeriodRefill();
		// E.g. a refill of 4 periods at 900 seconds is 3600 seconds, shown as 1 with the hour
		// label; a refill period other than "none" (any case) is appended after a slash.
		String incrementFreePeriodRefillString = secondsToMeaningfulTime(context, freePeriodPerRefill * increment);
		
		String refillPeriodString = plan.getFreePeriodRefillPeriod();
		if (refillPeriodString.equalsIgnoreCase("none")) {
			return incrementFreePeriodRefillString + " free"; 
		} else {
			return incrementFreePeriodRefillString + "/" + refillPeriodString + " free"; 
		}
	}

	public String getThereafterText() {
		
		String rentalRate = convertCentsToPriceString(plan.getRentalRate()) + "/" + secondsToMeaningfulTime(context, plan.getRentalIncrement());

		if (plan.getRentalBasePrice() != 0) {
			// The base price goes in front only when non-zero; e.g. base 100, rate 50 and
			// increment 1800 give "$1.00 + $0.50/30" plus the minutes label.
			rentalRate =  getBaseRateAsString() + " + " + rentalRate; 
		} 
		
		return rentalRate;
	}
	
	public String getName() {
		// Upper-cases only the first character, e.g. "basic" becomes "Basic"; a non-null name
		// needs at least one character for substring(0, 1).
		return (plan != null && plan.getName() != null) ? plan.getName().substring(0, 1).toUpperCase() + plan.getName().substring(1) : ""; 	
	}
	
	public String getPriceAsString() {
		return  convertCentsToPriceString(plan.getCost());
	}
	
	public String getBaseRateAsString() {
		return convertCentsToPriceString(plan.getRentalBasePrice());
	}
	
	public String getDurationAsString() {
		String duration = plan.getDuration();
		// Only bare unit words, in any case, get a leading "1 "; other values such as "3 months"
		// pass through unchanged.
		if (duration.equalsIgnoreCase("month")) {
			duration = "1 month";
		} else if (duration.equalsIgnoreCase("year")) {
			duration = "1 year";
		} else if (duration.equalsIgnoreCase("week")) {
			duration = "1 week";
		} else if (duration.equalsIgnoreCase("day")) {
			duration = "1 day";
		} 
		
		return duration;
	}
	
	public String getExpirationString() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
		String s = "";
		try {
			// Any exception while parsing leaves the empty string.
			s = sdf.format(new Date(plan.getExpiration()));
		} catch (Exception e) {
			//date format error
		}
		return s;
	}
	
	public static String convertCentsToPriceString(int pennies) {
		String s; 
		
		// Amounts of 0 or 1 cent, or negative, read as "Free"; e.g. 250 formats as "$2.50", since
		// the US locale is fixed whatever the device settings.
		if (pennies <= 1) {
			s = "Free";
		} else if ((pennies / 100.0) == 0) {
			s = "Free";
		} else {
			Locale locale = new Locale("en", "US");
			NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);
	   
			s = currencyFormatter.format(pennies / 100.0);
		}
        
        return s;
	}
	
	public static String secondsToMeaningfulTime(Context context, long seconds)  
	{ 
	    // seconds is cast to int before each division, units truncate and a month counts as 30
	    // days; the largest unit reaching 1 wins, e.g. 5400 seconds gives minutes 90 and hours 1,
	    // so "1" plus the hour label. Anything under 60 seconds, zero or negative, falls through.
	    int minutes = (int)seconds / 60;
	    int hours = (int)seconds / 3600;
	    int days = (int)seconds / 86400;
	    int month = (int)seconds / 2592000;

	    if (month >= 1) { 
	        if (month == 1) { 
	            return Integer.toString(month) + " " + context.getString(R.string.month ); 
	        } else if (month > 1) {
	            return Integer.toString(month) + " " + context.getString(R.string.months); 
	        } 
	    } else if (days >= 1) { 
	        if (days == 1) { 
	            return Integer.toString(days) + " " + context.getString(R.string.day); 
	        } else if (days > 1) { 
	            return Integer.toString(days) + " " + context.getString(R.string.days); 
	        } 
	    } else if (hours >= 1) { 
	        if (hours == 1) { 
	            return Integer.toString(hours) + " " + context.getString(R.string.hour); 
	        } else if (hours > 1) { 
	            return Integer.toString(hours) + " " + context.getString(R.string.hours); 
	        } 
	    } else if (minutes >= 1) { 
	        if (minutes == 1) { 
	            return Integer.toString(minutes) + " " + context.getString(R.string.minute); 
	        } else if (minutes > 1) { 
	            return Integer.toString(minutes) + " " + context.getString(R.string.minutes); 
	        } 
	    } 
	    return "N/A"; 
	} 

	public boolean shouldShowFreePeriodRefillIncrement() {
		boolean shouldShow;
		
		// True only when there is a refill period.
		if (!plan.getFreePeriodRefillPeriod().equalsIgnoreCase("none")) {
			shouldShow = true;
		} else {
			shouldShow = false;
		}
		
		return shouldShow;
	}
	
	public String getValidEmailString(Context context) {
		String accumulator = "";
		ArrayList<String> validEmails = plan.getValidEmails();
		
		accumulator += "This plan requires an email ending in: ";
		
		// Each domain gets a leading space and a trailing comma, the last a period; e.g. [a.edu,
		// b.edu] appends " a.edu, b.edu." to the prefix, and an empty list leaves the prefix
		// alone.
		for (int i = 0; i < validEmails.size(); i++) {
			String email = validEmails.get(i);
			
			accumulator += " " + email;
			
			if (i < validEmails.size() - 1) {
				accumulator += ",";
			} else {
				accumulator += ".";
			}
		}
		
		return accumulator;
	}
}
