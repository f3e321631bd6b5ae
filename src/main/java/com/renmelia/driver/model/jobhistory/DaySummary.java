/*
 * Groups historic jobs under one date label and totals their money, either across all jobs or for
 * a single job type. Jobs are appended with addJob, and both totals loop over that same list, so a
 * summary with no jobs yields 0. In a Parcel the object is stored as the typed job list followed
 * by the date string.
 */
package com.renmelia.driver.model.jobhistory;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.model.job.HistoricJob;

import java.util.ArrayList;
import java.util.List;

public class DaySummary implements Parcelable {

  private List<HistoricJob> jobs;
  private String dateString;

  public DaySummary(String date) {
    dateString = date;
    jobs = new ArrayList<HistoricJob>();
  }

  /**
   * Reads the job list before the date, mirroring writeToParcel; if either side changed order, the
   * fields would be read from the wrong part of the stream.
   */
  public DaySummary(Parcel in) {
    jobs = new ArrayList<HistoricJob>();
    in.readTypedList(jobs, HistoricJob.CREATOR);
    dateString = in.readString();
  }

  public double getMoney() {
    double money = 0;
    for (HistoricJob job : jobs) {
      money += job.getMoney();
    }
    return money;
  }

  public void addJob(HistoricJob job) {
    jobs.add(job);
  }

  public List<HistoricJob> getJobs() {
    return jobs;
  }
  
  /**
   * Types are compared with ==, so only jobs whose type is exactly jobType add their money.
   */
  public double getTotalFor(HistoricJob.JobType jobType) {
    double money = 0;
    for (HistoricJob job: jobs) {
      if (job.getType() == jobType) {
        money += job.getMoney();
      }
    }
    return money;
  }

  public String getDateString() {
    return dateString;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(jobs);
    dest.writeString(dateString);

  }

  public static final Parcelable.Creator<DaySummary> CREATOR = new Parcelable.Creator<DaySummary>() {
    public DaySummary createFromParcel(Parcel in) {
      return new DaySummary(in);
    }

    public DaySummary[] newArray(int size) {
      return new DaySummary[size];
    }
  };
}
