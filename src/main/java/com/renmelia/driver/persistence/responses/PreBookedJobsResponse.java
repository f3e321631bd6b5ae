/*
 * Turns a server reply listing pre-booked jobs into PreBookedJob objects plus an airport-filter
 * flag. create walks the payload's jobs array and hands each element to parseJob, which builds
 * pickup, destination and fare through parseLocation and parseFare and reads the customer
 * requirements. When syncing, jobs already stored locally are looked up by id and updated in place
 * instead of replaced, so holders of those instances see the new values. Elements whose parsing
 * throws IllegalArgumentException are dropped.
 */
package com.renmelia.driver.persistence.responses;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.model.job.PreBookedJobFare;
import com.renmelia.driver.model.job.PreBookedJobLocation;
import com.renmelia.driver.model.job.PreBookedJobStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreBookedJobsResponse
{
    private List<PreBookedJob> jobs = new ArrayList<>();
    private boolean showAirportJobs;

    private PreBookedJobsResponse(List<PreBookedJob> jobs, boolean showAirportJobs)
    {
        this.jobs = jobs;
        this.showAirportJobs = showAirportJobs;
    }

    public List<PreBookedJob> getJobs()
    {
        return jobs;
    }

    public boolean isShowAirportJobs()
    {
        return showAirportJobs;
    }

    public static PreBookedJobsResponse create(HailoDriverApplication app, JSONObject root, boolean syncJobs) throws Exception
    {
        JSONObject payload = root.optJSONObject("payload");
        if (payload == null)
        {
            // No payload gives an empty, non-null job list with the airport filter off.
            return new PreBookedJobsResponse(new ArrayList<PreBookedJob>(), false);
        }

        /**
         * Obtain the list of existing pre booked jobs, and convert them into a lookup map.
         * This will help to determine new and changed jobs more easily.
         */
        Map<String, PreBookedJob> preBookedJobMap = new HashMap<>();
        // Without syncing the map stays empty, so every parsed job is a fresh object.
        if (syncJobs) {
        	List<PreBookedJob> existingJobsList = app.getPreBookedJobsDBHelper().getAll().get();
	        for (PreBookedJob job : existingJobsList)
	        {
	            preBookedJobMap.put(job.getJobId(), job);
	        }
        }

        List<PreBookedJob> jobs = new ArrayList<>();

        JSONArray jobsArray = payload.optJSONArray("jobs");
        if (jobsArray != null)
        {
        	for (int i = 0; i < jobsArray.length(); i++)
        	{
        		PreBookedJob job = parseJob(jobsArray.getJSONObject(i), preBookedJobMap);

                // parseJob returns null for a job it could not parse, so one bad entry is skipped
                // instead of failing the whole list.
                if (job != null)
                {
                    jobs.add(job);
                }
            }
        }

        boolean showAirportJobs = payload.optBoolean("airportFilter", false);

        return new PreBookedJobsResponse(jobs, showAirportJobs);
    }

    private static PreBookedJob parseJob(JSONObject jsonJob, Map<String, PreBookedJob> existingJobs)
    {
        PreBookedJobLocation pickup = parseLocation(jsonJob.optJSONObject("pickup"));
        PreBookedJobLocation destination = parseLocation(jsonJob.optJSONObject("destination"));
        PreBookedJobFare fare = parseFare(jsonJob.optJSONObject("fare"));
        // -1 marks a job that carries no reminder.
        long reminder = jsonJob.optLong("reminder", -1);

        LinkedHashSet<String> requestedServiceTypes = new LinkedHashSet<String>();
        int passengers = 0;
        boolean accessible = false;
        JSONObject customerRequirements = jsonJob.optJSONObject("customerRequirements");
        if (customerRequirements != null)
        {
            JSONArray serviceTypes = customerRequirements.optJSONArray("serviceTypes");
            if (serviceTypes != null)
            {
            	for (int i = 0; i < serviceTypes.length(); i++)
            	{
            		// The LinkedHashSet drops repeated service types while keeping the order in
            		// which they arrived.
            		requestedServiceTypes.add(serviceTypes.optString(i));
                }
            }
            passengers = customerRequirements.optInt("passengers");
            accessible = customerRequirements.optBoolean("accessible");
        }

        boolean mustActivate = jsonJob.optBoolean("activate");

        try
        {
            PreBookedJobStatus status = PreBookedJobStatus.createFrom(jsonJob.optString("status"));
            String jobId = jsonJob.optString("id");
            String flightNo = jsonJob.optString("flightNo");
            String flightNoUrl = jsonJob.optString("flightNoURL");		// Note, optString is case sensitive
            boolean grantsPriority = jsonJob.optBoolean("priority", false);

            // While syncing, an id that appears twice in one reply resolves to the same stored
            // object. That object is updated twice and added to the list twice, and the later
            // values win.
            PreBookedJob job = existingJobs.get(jobId);

            if (job == null)
            {
                // Flight number and its URL are only set for new jobs. An existing job keeps the
                // values it was stored with.
                job = new PreBookedJob(jobId, pickup, destination, fare, status, reminder, requestedServiceTypes, passengers, accessible, mustActivate, flightNo, flightNoUrl,
                        grantsPriority);
            }
            else
            {
            	// Update with any new data
            	job.setPickup(pickup);
            	job.setDestination(destination);
            	job.setFare(fare);
                job.setStatus(status);
                job.setReminderSec(reminder);
            	job.setRequestedServiceTypes(requestedServiceTypes);
            	job.setPassengers(passengers);
            	job.setAccessible(accessible);
            	job.setMustActivate(mustActivate);
            	job.setGrantsPriority(grantsPriority);
            }

            return job;
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException from the status parsing or from construction drops only
            // this job, and create then skips the null.
            return null;
        } 
    }

    private static PreBookedJobFare parseFare(JSONObject fare)
    {
        if (fare == null)
        {
            // A missing fare maps to the shared EMPTY fare rather than to null.
            return PreBookedJobFare.EMPTY;
        }
        else
        {
            // The fare value defaults to 0 when it is absent or not numeric.
            return new PreBookedJobFare(fare.optDouble("value", 0), fare.optString("type"));
        }
    }

    private static PreBookedJobLocation parseLocation(JSONObject location)
    {
        if (location == null)
        {
            return PreBookedJobLocation.EMPTY;
        }
        else
        {
            // Missing coordinates come back from optDouble as NaN, not 0.
            double lat = location.optDouble("latitude");
            double lon = location.optDouble("longitude");
            String textLocation = location.optString("location");
            boolean airport = location.optBoolean("airport", false);
            long time = location.optLong("time");
            // The time field is read as seconds and stored as milliseconds, so 90 becomes 90000. A
            // missing time becomes 0.
            return new PreBookedJobLocation(lat, lon, textLocation, airport, TimeUnit.SECONDS.toMillis(time));
        }
    }
}
