/*
 * Filters a stream of GPS fixes by rejecting points whose speed from the previous accepted point
 * is not plausible. addPoint is the entry point. While no buffer holds StableSize points, the
 * cleaner is stabilizing and feeds points into two candidate buffers. Once one buffer fills, it
 * becomes the stable track and the other is cleared; later points are either appended to the
 * stable buffer or collected in the other as an alternative track. Each buffer keeps running
 * totals of segment meters, seconds and counts so getAverageSpeed can judge new segments, and add
 * and replaceAll keep those totals in step with the list.
 */
package com.renmelia.driver.points_cleaning;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

// todo: separate in different class responsibility
// - DeviceTime collector
// - Coordinate Collector
// - Coordinate Cleaner
// todo: rewrite using Array[] to implement a double buffer
public class CoordinateCleaner {

  public static boolean DEBUG = false; // todo: remove me :(
  public static boolean DISABLEACCURACY = false; // todo: remove me :(
  /**
   * Speeds are computed as meters from Location.distanceBetween divided by devicetime differences,
   * which MaxTimediff treats as seconds, so these limits are in meters per second.
   */
  public static double MaxSpeed = 31.2928d; // 70 mph
  public static int MaxTimediff = 5; // in seconds : always accept within this diff
  public static double MaxAutoAcceptSpeed = 17.7d; // about 39.6 mph
  /**
   * Fallback average used when a buffer has no usable segments; times MaxFactor it gives about
   * 32.2 m/s, just above MaxSpeed, so a fresh buffer is bounded only by MaxSpeed.
   */
  public static double AvgMPH = 5.36448d; // 12 mph
  public static double MaxFactor = 6d; // how much the speed can differ from the average
  /**
   * A buffer never grows past this size, because add drops the oldest point once it is reached,
   * and a buffer of exactly this size is the stable one.
   */
  public static int StableSize = 5; // segments needed for valid average
  //
  private static int NumberOfBuffers = 2;
  /**
   * NoBuffer is what getStableBuffer and getOtherBuffer return when neither buffer is full.
   */
  private static int NoBuffer = -1;
  private static int BufferOne = 0;
  private static int BufferTwo = 1;

  public static enum Phase {
    STABILIZATION, MAINTENANCE
  }

  private static enum AccuracyRange {
    Good(30), Bad(80), Discard(Integer.MAX_VALUE);

    int upperLimit;

    AccuracyRange(int limit) {
      this.upperLimit = limit;
    }

    public static AccuracyRange getRange(int accuracy) {
      // Example: accuracy 45 is Bad, which still passes stabilization and the average check in
      // maintain but never the auto-accept path that requires Good. 80 or more is discarded,
      // unless DISABLEACCURACY makes every value Good.
      return DISABLEACCURACY ? Good : (accuracy < Good.upperLimit) ? Good : (accuracy < Bad.upperLimit) ? Bad : Discard; // java :(
    }
  }

  public static class Element {
    public final double latitude;
    public final double longitude;
    public final int devicetime;
    public final int accuracy;
    /**
     * Segment length and duration to the previous point in the same buffer, filled in by add; zero
     * for the first point of a buffer, which keeps that point out of the running totals.
     */
    public double metersFromLast;
    public int secondsFromLast;

    Element(double la, double lo, int dt, int acc) {
      this.latitude = la;
      this.longitude = lo;
      this.devicetime = dt;
      this.accuracy = acc;
      this.metersFromLast = 0d;
      this.secondsFromLast = 0;
    }

    @Override
    public String toString() {
      return new StringBuilder().append(this.metersFromLast).append(" - ").append(this.secondsFromLast).append(": ")
          .append(this.latitude).append(",").append(this.longitude).append(",").append(this.accuracy).toString();
    }

  }

  private boolean debug;
  // stats
  private final LinkedList<Element>[] buffers;
  /**
   * Running totals per buffer, indexed like buffers and read by getAverageSpeed; only segments
   * with nonzero meters are counted.
   */
  private double[] currentDisplacement = new double[] { 0d, 0d };
  private int[] currentSeconds = new int[] { 0, 0 };
  private int[] currentSegments = new int[] { 0, 0 };

  public CoordinateCleaner(boolean debug) {
    this.debug = debug;
    this.buffers = new LinkedList[NumberOfBuffers];
    for (int i = 0; i < NumberOfBuffers; i++) {
      this.buffers[i] = new LinkedList<CoordinateCleaner.Element>();
      reset(i);
    }
  }

  public int getStableBuffer() {
    // Checks BufferOne first; add clears the other buffer whenever one fills, so normally at most
    // one is full.
    return buffers[BufferOne].size() == StableSize ? BufferOne : buffers[BufferTwo].size() == StableSize ? BufferTwo : NoBuffer;
  }

  public int getOtherBuffer() {
    // Index of the buffer that is not full when the other is, used by maintain as the backup
    // track.
    return buffers[BufferOne].size() == StableSize ? BufferTwo : buffers[BufferTwo].size() == StableSize ? BufferOne : NoBuffer;
  }

  /**
   * During stabilization this returns the whole stable buffer once a point makes one full, as the
   * live list so later adds change it, and otherwise an empty list. In maintenance it returns a
   * one-element list only when the point joined the stable buffer; a point that goes to the backup
   * yields an empty list, even one that makes the backup the new stable buffer.
   */
  public List<Element> addPoint(double la, double lo, int devicetime, int segmentDistanceAccuracy) {
    Element newPoint = new Element(la, lo, devicetime, segmentDistanceAccuracy);

    List<Element> result = Collections.emptyList();
    if (getPhase() == Phase.STABILIZATION) {
      stabilize(newPoint);
      if (getStableBuffer() != NoBuffer) {
        result = getStableBufferContents();
        // debug
        if (DEBUG) {
          for (Element ele : result) {
            System.out.println(ele.toString());
          }
        }
      }
    } else {
      if (maintain(newPoint)) {
        result = new ArrayList<CoordinateCleaner.Element>();
        result.add(newPoint);
        if (DEBUG) {
          System.out.println(newPoint.toString());
        }
      }
    }

    return result;
  }

  public Phase getPhase() {
    return getStableBuffer() == NoBuffer ? Phase.STABILIZATION : Phase.MAINTENANCE;
  }

  /**
   * Returns the internal list itself; with no stable buffer the index is -1 and the array access
   * throws, so call only in MAINTENANCE.
   */
  public List<Element> getStableBufferContents() {
    return buffers[getStableBuffer()];
  }

  // todo: debug info
  public void reset(final int buffer) {
    if (buffer < 0 || buffer >= NumberOfBuffers) {
      return;
    }
    this.currentDisplacement[buffer] = 0d;
    this.currentSeconds[buffer] = 0;
    this.currentSegments[buffer] = 0;
    this.buffers[buffer].clear();
  }

  /**
   * Tries BufferOne, then BufferTwo. An empty buffer starts a run with the point; otherwise the
   * point joins the first buffer it fits, within MaxSpeed and MaxFactor times that buffer's
   * average from its last point. A point too fast for BufferOne falls through to BufferTwo. There,
   * a point within MaxSpeed but above the average bound restarts BufferTwo from itself, and a
   * point over MaxSpeed is dropped.
   */
  private void stabilize(final Element newPoint) {
    AccuracyRange accRange = AccuracyRange.getRange(newPoint.accuracy);
    if (accRange == AccuracyRange.Discard) {
      return;
    }

    for (int i = BufferOne; i <= BufferTwo; i++) {
      if (buffers[i].isEmpty()) {
        add(newPoint, 0d, 0, i);
        if (debug) {
          System.out.println(newPoint.toString() + " in :" + i);
        }
        return; // use case: new session
      } else {
        Element last = buffers[i].getLast();
        // An older timestamp ends the loop without trying BufferTwo. An equal timestamp divides by
        // zero below, giving Infinity or NaN, which fails every speed comparison.
        long timediff = newPoint.devicetime - last.devicetime;
        if (timediff < 0) {
          if (debug) {
            System.out.println(newPoint.toString() + " out :" + i);
          }
          return; // ups :( // todo: distinguish from old buffer maybe
        } else {
          double dist = calcDistance(last.latitude, last.longitude, newPoint.latitude, newPoint.longitude);
          double speed = dist / timediff;
          if (speed <= MaxSpeed) {
            // Example: a buffer with 120 m over 20 s averages 6 m/s, allowing 36 m/s here, but
            // MaxSpeed already caps the segment at 31.29 m/s; at a 3 m/s average the bound is 18
            // m/s.
            if (speed <= (getAverageSpeed(i) * MaxFactor)) {
              add(newPoint, dist, timediff, i);
              if (debug) {
                System.out.println(newPoint.toString() + " in :" + i);
              }
              return;
            } else if (i == BufferTwo) {
              replaceAll(newPoint, i);
              if (debug) {
                System.out.println(newPoint.toString() + " in :" + i);
              }
            }
          } else {
            if (debug) {
              System.out.println(newPoint.toString() + " out :" + i);
            }
          }
        }
      }
    }
  }

  /**
   * Requires a stable buffer. The point is first measured against the last stable point: it is
   * accepted outright if it is a Good fix within MaxTimediff seconds and MaxAutoAcceptSpeed, or
   * else if it is under MaxSpeed and MaxFactor times the stable average. Points that fail go to
   * the other buffer, and true is returned only for acceptance into the stable buffer.
   */
  private boolean maintain(final Element newPoint) {
    AccuracyRange accRange = AccuracyRange.getRange(newPoint.accuracy);
    if (accRange == AccuracyRange.Discard) {
      return false;
    }

    boolean entryAdded = false;
    int stableBuffer = getStableBuffer();
    // first check stable buffer
    Element lastStablePoint = buffers[stableBuffer].getLast();
    long timediff = newPoint.devicetime - lastStablePoint.devicetime;
    // A timestamp equal to or older than the last stable point skips the stable checks and goes
    // straight to the backup buffer.
    if (timediff > 0) {
      double dist = calcDistance(lastStablePoint.latitude, lastStablePoint.longitude, newPoint.latitude,
          newPoint.longitude);
      double speed = dist / timediff;

      if ((speed <= MaxSpeed) && (accRange != AccuracyRange.Discard)) {
        if ((timediff <= MaxTimediff) && (speed <= MaxAutoAcceptSpeed) && (accRange == AccuracyRange.Good)) { // todo: revisit
                                                                                                              // logic
          add(newPoint, dist, timediff, stableBuffer);
          if (debug) {
            System.out.println(newPoint.toString() + " in :" + stableBuffer);
          }
          return true; // accept point for sure
        }
        double avgSpeed = getAverageSpeed(stableBuffer);
        if (speed <= (MaxFactor * avgSpeed)) { // todo: maybe it should be a minimum cut-off
          add(newPoint, dist, timediff, stableBuffer);
          if (debug) {
            System.out.println(newPoint.toString() + " in :" + stableBuffer);
          }
          return true; // accept point for sure
        }
      }
    }
    // check backup buffer
    int bufferToCheck = getOtherBuffer();
    if (buffers[bufferToCheck].isEmpty()) {
      add(newPoint, 0d, 0, bufferToCheck);
      if (debug) {
        System.out.println(newPoint.toString() + " in :" + bufferToCheck);
      }
    } else {
      // The backup is measured from its oldest point, since peek returns the head, so timediff
      // spans the whole backup run rather than the last segment.
      Element refPoint = buffers[bufferToCheck].peek();
      timediff = newPoint.devicetime - refPoint.devicetime;
      if (timediff >= 0) { // ok so bufferone has more recent times?
        double dist = calcDistance(refPoint.latitude, refPoint.longitude, newPoint.latitude, newPoint.longitude);
        double speed = dist / timediff;
        // skip if not even acceptable
        if ((timediff <= MaxTimediff) && (speed <= MaxAutoAcceptSpeed) && (accRange == AccuracyRange.Good)) {
          add(newPoint, dist, timediff, bufferToCheck);
          if (debug) {
            System.out.println(newPoint.toString() + " in :" + bufferToCheck);
          }
          entryAdded = true; // accept point for sure
        } else if ((speed <= MaxSpeed) && (speed <= (getAverageSpeed(bufferToCheck) * MaxFactor))) { // todo: maybe average
                                                                                                     // check is going a bit
                                                                                                     // too far
          add(newPoint, dist, timediff, bufferToCheck);
          if (debug) {
            System.out.println(newPoint.toString() + " in :" + bufferToCheck);
          }
          entryAdded = true; // accept point for sure
        }
        // add on top of bufferone
        // move to stable
        // todo: there is information here - hmm
        // todo: count failed point to accept if cleaner didn't work?
        if (!entryAdded) {
          // A point that fits neither rule restarts the backup from itself; a point older than the
          // backup head never reaches here and is ignored.
          replaceAll(newPoint, bufferToCheck);
        }
      }
    }
    // If the add above filled the backup, add has reset the old stable buffer, so the backup is
    // stable from the next call on, yet this point is still reported as not accepted.
    return false;
  }

  /**
   * Keeps the buffer at StableSize or fewer by dropping the head first. The subtracted stats are
   * the head's own segment, which linked it to a point already dropped.
   */
  private void add(final Element newPoint, final double segmentDistance, final long segmentSeconds, final int dataBuffer) {
    if (dataBuffer < 0 || dataBuffer >= NumberOfBuffers) {
      return;
    }
    newPoint.metersFromLast = segmentDistance;
    newPoint.secondsFromLast = (int) segmentSeconds;
    // first remove eliments from running stats if buffer full
    boolean removed = false;
    if (this.buffers[dataBuffer].size() == StableSize) {
      removed = true;
      Element head = this.buffers[dataBuffer].removeFirst();
      // Only segments with nonzero meters were added to the totals, so a zero-meter head is not
      // subtracted.
      if (head.metersFromLast > 0d) {
        this.currentSegments[dataBuffer]--;
        this.currentDisplacement[dataBuffer] = this.currentDisplacement[dataBuffer] - head.metersFromLast;
        this.currentSeconds[dataBuffer] = this.currentSeconds[dataBuffer] - head.secondsFromLast;
      }
    }
    // add element
    this.buffers[dataBuffer].add(newPoint);
    if (newPoint.metersFromLast != 0d) {
      this.currentDisplacement[dataBuffer] = this.currentDisplacement[dataBuffer] + newPoint.metersFromLast;
      this.currentSeconds[dataBuffer] = this.currentSeconds[dataBuffer] + newPoint.secondsFromLast;
      this.currentSegments[dataBuffer]++;
    }
    // Only the step from StableSize - 1 to StableSize points clears the other buffer; a trimming
    // add on an already full buffer leaves it alone. This is what hands stability to exactly one
    // buffer.
    if (!removed) {
      if (this.buffers[dataBuffer].size() == StableSize) {
        this.reset((dataBuffer == 0 ? 1 : 0));
      }
    }
  }

  /**
   * Resets the current buffer removing all previous elements and inserts the new one.
   * 
   * @param newPoint
   */
  private void replaceAll(final Element newPoint, final int dataBuffer) {
    if (dataBuffer < 0 || dataBuffer >= NumberOfBuffers) {
      return;
    }
    // add element only
    this.buffers[dataBuffer].clear();
    // The single point carries no segment, so the totals restart at zero, as in a fresh buffer.
    this.buffers[dataBuffer].add(newPoint);
    this.currentDisplacement[dataBuffer] = 0d;
    this.currentSeconds[dataBuffer] = 0;
    this.currentSegments[dataBuffer] = 0;
  }

  private double getAverageSpeed(final int dataBuffer) {
    double result = 0d;
    if (dataBuffer < 0 || dataBuffer >= NumberOfBuffers) {
      return result;
    }
    // No counted segments or no counted seconds means no usable history, so the AvgMPH default
    // applies. A zero ratio falls back the same way, so a stationary run never drives the
    // MaxFactor bound to zero.
    if ((this.currentSegments[dataBuffer] == 0) || (this.currentSeconds[dataBuffer] == 0)) {
      result = AvgMPH;
    } else {
      result = this.currentDisplacement[dataBuffer] / ((double) this.currentSeconds[dataBuffer]);
      if (result == 0d) {
        result = AvgMPH;
      }
    }
    return result;
  }

  /**
   * Distance in meters, which Location.distanceBetween writes into the first slot of the array.
   */
  private float calcDistance(double la1, double lo1, double la2, double lo2) {
    float[] result = new float[1];
    Location.distanceBetween(la1, lo1, la2, lo2, result);

    return result[0];
  }

}
