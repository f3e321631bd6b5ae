/*
 * Models the driver priority scheme: jobs required and completed, the priority level, the peak
 * periods in server seconds, and the banner and info texts. create builds it from the server's
 * JSON and stamps it with the current server time. toJson and fromJson save and restore it under
 * their own key names, and the Parcelable methods hand field copying to
 * PriorityDriversConfigParcelablePlease. The peak list drives the time queries, which compare it
 * with the local clock shifted into server time. It also drives mustRefreshInformation, which uses
 * the receive stamp to decide when the data is stale.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.TimePair;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriorityDriversConfig implements Parcelable 
{
	private final static String TAG = PriorityDriversConfig.class.getSimpleName();

	/**
	 * Time-Frame in ms to show that priority time is approaching, before the start of the peak time
	 */
	public static final long ADVANCED_PEAK_TIME_DISPLAY_MS = TimeUnit.HOURS.toMillis(1);

	/**
	 * Fields are package-private so that the parcel helper in this package can read and write them
	 * directly.
	 */
	int jobsRequired;
	int jobsCompleted;
	int priorityLevel;
	/**
	 * Each pair holds a start and an end in server seconds. create keeps them in the order the
	 * server sent them.
	 */
	List<TimePair> peakTimesSec = new LinkedList<>();
	String title;
	String text1;
	String text2;
	boolean showBanner;
	String infoTitle;
	String infoLink;
	boolean showProgress;
	/**
	 * Server-time seconds at which create built this object. A value of 0 means unknown and forces
	 * a refresh.
	 */
	long receivedAtTimestamp;
	
	private PriorityDriversConfig()
	{
		
	}

	/*
	 * Serialise
	 */
	public String toJson()
	{
		String json;
		try
		{
			JSONObject root = new JSONObject();

			// These keys differ from the server's field names, so only fromJson reads this output,
			// and the two methods must be kept in step.
			root.put("jobs_required_key", jobsRequired);
			root.put("jobs_completed_key", jobsCompleted);
			root.put("priority_level_key", priorityLevel);

			final JSONArray peakTimesJsonArray = new JSONArray();
			for (final TimePair time : peakTimesSec)
			{
				peakTimesJsonArray.put(time.toJson());
			}
			root.put("peak_times_key", peakTimesJsonArray);
			
			root.put("title_key", title);
			root.put("text1_key", text1);
			root.put("text2_key", text2);
			root.put("show_banner_key", showBanner);
			root.put("info_title_key", infoTitle);
			root.put("info_link_key", infoLink);
			// showProgress is saved under this key, and fromJson reads it back from the same key.
			root.put("can_earn_priority_key", showProgress);
			root.put("received_at_timestamp_key", receivedAtTimestamp);

			json = root.toString();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Unable to save the priority configuration", e);
			// Any failure while building the JSON returns null instead of throwing.
			json = null;
		}
		return json;
	}

	/*
	 * Deserialise
	 */
	public static PriorityDriversConfig fromJson(final String json)
	{
		PriorityDriversConfig config;
		if (json != null && !json.isEmpty())
		{
			try
			{
				JSONObject root = new JSONObject(json);

				config = new PriorityDriversConfig();

				// Missing counts fall back to -1 and the level to 0, the same defaults that create
				// uses.
				config.jobsRequired = root.optInt("jobs_required_key", -1);
				config.jobsCompleted = root.optInt("jobs_completed_key", -1);
				config.priorityLevel = root.optInt("priority_level_key", 0);

				final JSONArray peakTimesJsonArray = root.optJSONArray("peak_times_key");
				if (peakTimesJsonArray != null)
				{
					for (int i = 0; i < peakTimesJsonArray.length(); i++)
					{
						// getJSONObject throws on a non-object entry. That lands in the catch and
						// discards the whole restored config.
						JSONObject peak = peakTimesJsonArray.getJSONObject(i);
						config.peakTimesSec.add(TimePair.fromJson(peak));
					}
				}
				
				config.title = root.optString("title_key");
				config.text1 = root.optString("text1_key");
				config.text2 = root.optString("text2_key");
				config.showBanner = root.optBoolean("show_banner_key");
				config.infoTitle = root.optString("info_title_key");
				config.infoLink = root.optString("info_link_key");
				config.showProgress = root.optBoolean("can_earn_priority_key");
				config.receivedAtTimestamp = root.optLong("received_at_timestamp_key");
			}
			catch (Exception e)
			{
				Log.e(TAG, "Unable to restore the priority configuration", e);
				config = null;
			}
		}
		else
		{
			Log.w(TAG, "No priority json");
			// A null or empty string is treated as nothing saved.
			config = null;
		}
		return config;
	}

	public static PriorityDriversConfig create(JSONObject priorityJson, long serverTimeDeltaSeconds)
	{
		PriorityDriversConfig response;
		if (priorityJson == null)
		{
			response = null;
		}
		else
		{
			response = new PriorityDriversConfig();

			response.jobsCompleted = priorityJson.optInt("jobsCompleted", -1);
			response.jobsRequired = priorityJson.optInt("jobsRequired", -1);
			response.priorityLevel = priorityJson.optInt("priorityLevel", 0);
			
			JSONObject configJson = priorityJson.optJSONObject("config");
			if (configJson != null)
			{
				JSONArray peakTimesJsonArray = configJson.optJSONArray("peaks");
				if (peakTimesJsonArray != null)
				{
					for (int i = 0; i < peakTimesJsonArray.length(); i++)
					{
						JSONObject peakTime = peakTimesJsonArray.optJSONObject(i);
						long start = peakTime.optLong("start");
						long end = peakTime.optLong("end");
						// Peaks with a missing or zero start or end are left out.
						if (start != 0 && end != 0) 
						{
							response.peakTimesSec.add(new TimePair(start, end));
						}
					}
				}
				
				JSONObject infoJsonObject = configJson.optJSONObject("info");
				if (infoJsonObject != null) 
				{
					response.infoTitle = infoJsonObject.optString("title");
					response.infoLink = infoJsonObject.optString("url");
				}
			}
			
			response.title = priorityJson.optString("title");
			response.text1 = priorityJson.optString("text1");
			response.text2 = priorityJson.optString("text2");
			response.showBanner = priorityJson.optBoolean("showBanner");
			response.showProgress = priorityJson.optBoolean("showProgress");
			// The receive time is the local clock in seconds, shifted by the given delta into
			// server time. mustRefreshInformation compares against this stamp.
			response.receivedAtTimestamp = MiscUtils.convertLocalToServerTime(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), serverTimeDeltaSeconds);
		}
		return response;
	}
	
	public int getJobsRequired()
	{
		return jobsRequired;
	}
	
	public int getJobsCompleted()
	{
		return jobsCompleted;
	}
	
	/**
	 * @return completed jobs as a fraction of the required jobs
	 */
	public float getCompletedPercentage()
	{
		// Three of four gives 0.75. With required at 0 or the -1 default the divisor becomes 1, so
		// 3 completed gives 3.0.
		return ((float) getJobsCompleted()) / Math.max(getJobsRequired(), 1);
	}
	
	public boolean isOnPriority()
	{
		// Any level above 0 counts as priority. The default 0 and negative levels do not.
		return priorityLevel > 0;
	}
	
	public String getTitle() 
	{
		return title;
	}
	
	public String getText1() 
	{
		return text1;
	}
	
	public String getText2() 
	{
		return text2;
	}
	
	public boolean isShowBanner() 
	{
		return showBanner;
	}
	
	public String getInfoTitle()
	{
		return infoTitle;
	}
	
	public String getInfoLink() 
	{
		return infoLink;
	}
	
	public boolean isShowProgress() 
	{
		return showProgress;
	}

	/**
	 *
	 * @param app
	 * @param onlyPeakTimes true to consider only the starts of peak periods, false to also consider their ends
	 * @return time in seconds of the next time in/out of peak period, or -1 if there is none
	 */
	private long getNextPeakTimeChangeSec(HailoDriverApplication app, boolean onlyPeakTimes) {
		// The current time is the local clock in seconds, converted through the app into server
		// time.
		long now = MiscUtils.convertLocalToServerTime(app, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
		long nextTime = Long.MAX_VALUE;
		// Keeps the smallest future start, and also the smallest future end when ends are
		// included. With now at 150 and peaks 100–200 and 300–400, this gives 200, or 300 when
		// only starts count.
		for (TimePair peak : peakTimesSec) {
			long peakStart = peak.getStart();
			if (nextTime > peakStart && now < peakStart) {
				nextTime = peakStart;
			}
	
			long peakEnd = peak.getEnd();
			if (!onlyPeakTimes && nextTime > peakEnd && now < peakEnd) {
				nextTime = peakEnd;
			}
		}
	
		// nextTime still being Long.MAX means no upcoming change was found
		// In this cases give a time of -1
		if (nextTime == Long.MAX_VALUE) {
			// -1 signals that no change lies ahead. Callers that subtract from it get a negative
			// value.
			nextTime = -1;
		}
	
		return nextTime;
	}
	
	public long getNextPeakTimeChangeSec(HailoDriverApplication app) 
	{
		// Counts both starts and ends of peaks.
		return getNextPeakTimeChangeSec(app, false);
	}
	
	/**
	 * Return the start of the next peak period that lies in the future
	 * @param app
	 * @return time in seconds of the next time on peak, or -1 if there is none
	 */
	public long getNextOnPeakTimeSec(HailoDriverApplication app) 
	{ 
		return getNextPeakTimeChangeSec(app, true);
	}
	
	public boolean isPeakTime(HailoDriverApplication app)
	{
		// Peak time is only reported when the current city has the priority driver feature
		// enabled.
		if (I18nManager.getCity().isEnabledPriorityDriver())
		{
			final long currentTimeSeconds = MiscUtils.convertLocalToServerTime(app, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
			for (TimePair peakTime : getPeakTimesSec())
			{
				// Both bounds are strict, so the exact start and end seconds are not peak time.
				if (peakTime.getStart() < currentTimeSeconds &&	currentTimeSeconds < peakTime.getEnd())
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean showPriorityIsComing(HailoDriverApplication app) {
		final long nowInSeconds = MiscUtils.convertLocalToServerTime(app, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
		long nextPeakTime = getNextOnPeakTimeSec(app) - nowInSeconds;

		// True only when the next peak starts within the next 3600 seconds. A -1 from
		// getNextOnPeakTimeSec gives a negative gap and so returns false.
		return nextPeakTime > 0 && nextPeakTime < TimeUnit.MILLISECONDS.toSeconds(ADVANCED_PEAK_TIME_DISPLAY_MS);
	}
	
	public List<TimePair> getPeakTimesSec()
	{
		return peakTimesSec;
	}

	@Override
	public String toString()
	{
		StringBuilder strBuilder = new StringBuilder(1024);
		strBuilder.append("priorityLevel=").append(priorityLevel);
		strBuilder.append(" jobsCompleted=").append(jobsCompleted);
		strBuilder.append(" jobsRequired=").append(jobsRequired);
		strBuilder.append(" isOnPriority=").append(isOnPriority());
		strBuilder.append(" title=").append(title);
		strBuilder.append(" text1=").append(text1);
		strBuilder.append(" text2=").append(text2);
		strBuilder.append(" showBanner=").append(showBanner);
		strBuilder.append(" infoTitle=").append(infoTitle);
		strBuilder.append(" infoLink=").append(infoLink);
		strBuilder.append(" showProgress=").append(showProgress);
		strBuilder.append(" receivedAt=").append(receivedAtTimestamp);
		return strBuilder.toString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		PriorityDriversConfigParcelablePlease.writeToParcel(this, dest, flags);
	}

	public static final Creator<PriorityDriversConfig> CREATOR = new Creator<PriorityDriversConfig>()
	{
		@Override
		public PriorityDriversConfig createFromParcel(Parcel source)
		{
			PriorityDriversConfig target = new PriorityDriversConfig();
			PriorityDriversConfigParcelablePlease.readFromParcel(target, source);
			return target;
		}

		@Override
		public PriorityDriversConfig[] newArray(int size)
		{
			return new PriorityDriversConfig[size];
		}
	};

	public void setJobsRequired(int jobsRequired)
	{
		this.jobsRequired = jobsRequired;
	}

	public void setJobsCompleted(int jobsCompleted)
	{
		this.jobsCompleted = jobsCompleted;
	}

	public void setPriorityLevel(int priorityLevel)
	{
		this.priorityLevel = priorityLevel;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setText1(String text1)
	{
		this.text1 = text1;
	}
	
	public void setText2(String text2)
	{
		this.text2 = text2;
	}
	
	public void setInfoTitle(String infoTitle)
	{
		this.infoTitle = infoTitle;
	}
	
	public void setInfoLink(String infoLink)
	{
		this.infoLink = infoLink;
	}
	
	public void setShowProgress(boolean showProgress)
	{
		this.showProgress = showProgress;
	}
	
	/**
	 * This method is used to evaluate if the priority information must be refreshed
	 * or it is a fresh object
	 * 
	 * @param serverTimeDeltaSeconds difference between server and local time, in seconds
	 * @return true if the information must be refreshed
	 */
	public boolean mustRefreshInformation(long serverTimeDeltaSeconds)
	{
		// A zero stamp, as in a config restored without one, always needs a refresh.
		if (receivedAtTimestamp == 0)
		{
			return true;
		}
		else
		{
			boolean mustRefresh = true;
			long currentTimeSec = MiscUtils.convertLocalToServerTime(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), serverTimeDeltaSeconds);
			
			// Stops at the first peak in list order that either contains the receive time or
			// starts after it. If no peak matches, the result stays true.
			for (int i = 0; i < peakTimesSec.size(); i++) 
			{
				TimePair peak = peakTimesSec.get(i);
				// Received during this peak time - refresh once outside of it
				if (receivedAtTimestamp >= peak.getStart() && receivedAtTimestamp <= peak.getEnd())
				{
					// Received during this peak, the data becomes stale only once the current time
					// has left the peak.
					mustRefresh = currentTimeSec < peak.getStart() || currentTimeSec > peak.getEnd();
					break;
				} 
				else if(receivedAtTimestamp < peak.getStart()) 
				{
					TimePair previous = null;
					if (i > 0) 
					{
						previous = peakTimesSec.get(i - 1);
					}
					
					if (previous == null) 
					{
						// Received before the first listed peak, the data becomes stale once that
						// peak begins.
						mustRefresh = currentTimeSec < peak.getStart() ? false : true;
					}
					else
					{
						// Received in the gap between two peaks, for example at 250 between
						// 100–200 and 300–400. At now 260 the data is kept, while at now 310, or
						// at now 200 or earlier, it must be refreshed.
						mustRefresh = currentTimeSec <= previous.getEnd() || currentTimeSec >= peak.getStart() ? true : false;
					}
					
					break;
				}
			}
			
			return mustRefresh;
		}
	}
	
}
