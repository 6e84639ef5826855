/*
 * Delayed item for a DelayQueue whose expire time is its start time plus a fixed timeout, both in
 * nanoseconds, so getDelay counts down to zero and compareTo orders entries by expire time.
 * start() must be called before queueing; until then startTime is 0.
 */
package so.util.timeout;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import so.util.SystemTime;

/**
 * Base class for timeout entries.
 */
public abstract class TimeoutEntry implements Delayed
{
  private long timeout;

  private long startTime;

  public TimeoutEntry(long timeout, TimeUnit timeUnit)
  {
    // TimeUnit.convert saturates, so a huge timeout becomes Long.MAX_VALUE ns; 5 SECONDS gives
    // 5,000,000,000.
    this.timeout = convertToNanoseconds(timeUnit, timeout);
  }

  /**
   * Start timeout.
   * Sets start time of timeout.
   */
  void start()
  {
    this.startTime = getSystemTime();
  }

  public long getTimeout(TimeUnit timeUnit)
  {
    return convertFromNanoseconds(timeUnit, timeout);
  }

  @Override
  public long getDelay(TimeUnit timeUnit)
  {
    // Negative once expired; conversion truncates, so 1.6 s left reads as 1 in SECONDS.
    return convertFromNanoseconds(timeUnit, getExpireTime() - getSystemTime());
  }

  private long convertFromNanoseconds(TimeUnit timeUnit, long time)
  {
    return timeUnit.convert(time, TimeUnit.NANOSECONDS);
  }

  private long convertToNanoseconds(TimeUnit timeUnit, long time)
  {
    return TimeUnit.NANOSECONDS.convert(time, timeUnit);
  }

  @Override
  public int compareTo(Delayed delayed)
  {
    TimeoutEntry timeoutEntry = (TimeoutEntry) delayed;
    long thisExpireTime = getExpireTime();
    long expireTime = timeoutEntry.getExpireTime();
    if (thisExpireTime == expireTime)
      return 0;
    if (thisExpireTime < expireTime)
      return -1;
    return 1;
  }

  @Override
  public String toString()
  {
    return "timeout entry (expireTime : " + getExpireTime() + ")";
  }

  private long getSystemTime()
  {
    return SystemTime.currentNanoTime();
  }

  private long getExpireTime()
  {
    return startTime + timeout;
  }

  protected abstract void expired();
}
