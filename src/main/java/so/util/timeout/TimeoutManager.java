/*
 * Expires timeout entries on one background loop: entries go into a DelayQueue owned by
 * EntriesProcessor, whose run method, handed to the Threads executor by the constructor, takes
 * each entry once its delay reaches zero and calls expired. add, remove and addListener check the
 * stopped flag under the read lock, and stop sets it under the write lock, so none of them
 * interleaves with that change; afterwards they return false. stop then ends the loop with a stop
 * signal and tells every registered listener once. main races stoppers, adders and removers
 * against one manager.
 */
package so.util.timeout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import so.util.concurrent.Threads;

/**
 * Manager for timeout entries.
 * Timeout entries can be added or removed for timeout expiration.
 */
public class TimeoutManager
{
  private static final String THREADS_SYSTEM = "TIMEOUT.MANAGER";

  /**
   * Shared by add, remove and addListener, which may overlap; only the flag change in stop
   * excludes them.
   */
  private ReentrantReadWriteLock.ReadLock readLock;

  private ReentrantReadWriteLock.WriteLock writeLock;

  /**
   * Volatile so isStopped can read it without a lock; it is written only under the write lock.
   */
  private volatile boolean isStopped;

  /**
   * Copy-on-write, so notifyListeners iterates a snapshot while other threads add or remove.
   */
  private List<TimeoutManagerListener> listeners;

  private EntriesProcessor entriesProcessor;

  /**
   * Creates manager.
   */
  public TimeoutManager()
  {
    initLocks();
    this.isStopped = false;
    this.listeners = new CopyOnWriteArrayList<TimeoutManagerListener>();
    // The processor loop is handed to the executor here; no separate start call is needed.
    this.entriesProcessor = createEntriesProcessor();
  }

  private void initLocks()
  {
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    readLock = lock.readLock();
    writeLock = lock.writeLock();
  }

  private EntriesProcessor createEntriesProcessor()
  {
    EntriesProcessor entriesProcessor = new EntriesProcessor();
    startThread(entriesProcessor);
    return entriesProcessor;
  }

  /**
   * The test also uses this to run its workers on the same executor.
   */
  private void startThread(Runnable runnable)
  {
    Threads.getInstance(THREADS_SYSTEM).execute(runnable);
  }

  /**
   * Adds listener.
   *
   * @param listener manager listener
   * @return if listener is added successfully
   */
  public boolean addListener(TimeoutManagerListener listener)
  {
    readLock.lock();

    try
    {
      // A listener accepted here was added before stop set the flag, and stop notifies only after
      // that, so it is always told.
      if (isStopped)
        return false;

      this.listeners.add(listener);
      return true;
    }
    finally
    {
      readLock.unlock();
    }
  }

  /**
   * Removes listener.
   */
  public boolean removeListener(TimeoutManagerListener listener)
  {
    // Takes no lock; behaves the same before and after stop.
    return listeners.remove(listener);
  }

  /**
   * Checks if manager is stopped.
   *
   * @return is stopped?
   */
  public boolean isStopped()
  {
    return this.isStopped;
  }

  /**
   * Stops manager.
   *
   * @return if manager is stopped successfully
   */
  public boolean stop()
  {
    // The check and set of the flag happen under the write lock, so when several threads call stop
    // only one gets true.
    writeLock.lock();

    try
    {
      if (isStopped)
        return false;

      this.isStopped = true;
    }
    finally
    {
      writeLock.unlock();
    }

    // Runs outside the lock; add and remove test the flag first, so they never reach the nulled
    // field.
    entriesProcessor.stop();
    entriesProcessor = null;

    // Each listener's failure is printed and the rest are still told.
    notifyListeners();

    return true;
  }

  private void notifyListeners()
  {
    for (TimeoutManagerListener listener : listeners)
    {
      try
      {
        listener.stopped();
      }
      catch(Throwable thr)
      {
        thr.printStackTrace();
      }
    }
  }

  /**
   * Adds timeout entry.
   *
   * @param entry timeout entry
   * @return if timeout entry is added successfully
   */
  public boolean add(TimeoutEntry entry)
  {
    readLock.lock();

    try
    {
      if (isStopped)
        return false;

      // An entry still pending is restarted: its expire time is recomputed from now.
      entriesProcessor.addEntry(entry);
      return true;
    }
    finally
    {
      readLock.unlock();
    }
  }

  /**
   * Removes timeout entry.
   *
   * @param entry timeout entry
   * @return if timeout entry is removed
   */
  public boolean remove(TimeoutEntry entry)
  {
    readLock.lock();
    try
    {
      // Short-circuits once stopped, so the nulled processor is never touched; also false when the
      // entry is not queued, for example after it expired.
      return !isStopped && entriesProcessor.removeEntry(entry);
    }
    finally
    {
      readLock.unlock();
    }
  }

  /**
   * Owns the delay queue; its run loop is the only consumer, and stop is what ends it.
   */
  private class EntriesProcessor implements Runnable
  {
    private DelayQueue<TimeoutEntry> entries;

    private volatile boolean isStarted;

    private EntriesProcessor()
    {
      this.entries = new DelayQueue<TimeoutEntry>();
      this.isStarted = true;
    }

    private void addEntry(TimeoutEntry entry)
    {
      // The start time is set before queueing, so the DelayQueue orders the entry by its real
      // expire time. A pending entry is taken out first: its key must not change inside the queue.
      entries.remove(entry);
      entry.start();
      entries.add(entry);
    }

    private boolean removeEntry(TimeoutEntry entry)
    {
      // DelayQueue.remove matches by equals, which TimeoutEntry leaves as identity.
      return entries.remove(entry);
    }

    @Override
    public void run()
    {
      while(isStarted)
      {
        try
        {
          // Blocks until the head entry's delay is zero or less; expired runs on this loop thread,
          // so a slow entry delays all later ones.
          TimeoutEntry entry = entries.take();
          entry.expired();
        }
        catch (InterruptedException interruptedExc)
        {
          // An interrupt is only printed; the loop keeps going while isStarted holds.
          interruptedExc.printStackTrace();
        }
        catch (RuntimeException exc)
        {
          // A failing entry is printed too; later entries still expire.
          exc.printStackTrace();
        }
      }
    }

    private void stop()
    {
      // Cleared before the signal is posted, so the loop, woken by that signal, finds the flag
      // false and exits after one more take; pending entries are dropped and never expire.
      isStarted = false;
      entries.clear();
      entries.add(new StopSignalTimeoutEntry());
    }
  }

  /*
   * Timeout entry instance is needed to wake up delay queue
   * and stop waiting for take() on delay queue.
   */
  private class StopSignalTimeoutEntry extends TimeoutEntry
  {
    private StopSignalTimeoutEntry()
    {
      super(0, TimeUnit.NANOSECONDS);
    }

    /**
     * Always 0, so take returns it at once even though start() is never called on it.
     */
    @Override
    public long getDelay(TimeUnit timeUnit)
    {
      return 0;
    }

    @Override
    protected void expired()
    {
      // do nothing
    }

    @Override
    public int compareTo(Delayed delayed)
    {
      // Sorts ahead of every entry, so it becomes the head the loop takes next.
      return -1;
    }
  }

  /**
   * Runs test.
   */
  public static void main(String[] args) throws Exception
  {
    // Runs the race test once on a fresh manager.
    TimeoutManager manager = new TimeoutManager();
    test(manager);
  }

  /**
   * Tests timeout manager.
   *
   * @param manager timeout manager
   */
  private static void test(TimeoutManager manager) throws Exception
  {
    System.out.println("====================================================");
    // Released after four counts: each test entry counts down when it expires, is removed or is
    // refused, and the winning stop counts down whatever is left.
    CountDownLatch latch = new CountDownLatch(4);

    // Two stoppers race; at most one of them gets true from stop.
    manager.startThread(new Stopper(manager, latch));
    manager.startThread(new Stopper(manager, latch));
    manager.startThread(new ListenerAdder(manager, new Listener("listener1")));
    manager.startThread(new ListenerAdder(manager, new Listener("listener2")));
    // Entries are built before their adder runs, so a remover may hold an entry not yet added and
    // report it as not removed. Timeouts are in seconds: 5, 10, 10 and 7.
    TestTimeoutEntry entry1 = startAdder(manager, latch, 5, "entry1");
    TestTimeoutEntry entry2 = startAdder(manager, latch, 10, "entry2");
    TestTimeoutEntry entry3 = startAdder(manager, latch, 10, "entry3");
    TestTimeoutEntry entry4 = startAdder(manager, latch, 7, "entry4");
    manager.startThread(new Remover(manager, entry1));
    manager.startThread(new Remover(manager, entry2));
    manager.startThread(new Remover(manager, entry3));
    manager.startThread(new Remover(manager, entry4));

    latch.await();
  }

  /**
   * The entry is created in the Adder constructor, so it can be returned before the add runs on
   * the other thread.
   */
  private static TestTimeoutEntry startAdder(TimeoutManager manager,
      CountDownLatch latch, int timeout, String id)
  {
    Adder adder = new Adder(manager, latch, timeout, id);
    manager.startThread(adder);
    return adder.getEntry();
  }

  private static void remove(TimeoutManager manager, TestTimeoutEntry entry)
  {
    if (manager.remove(entry))
    {
      System.out.println("timeout entry " + entry.getID() + " removed");
      entry.getLatch().countDown();
    }
    else
    {
      System.out.println("timeout entry " + entry.getID() + " not removed");
    }
  }

  /**
   * Returns the new entry if the manager took it, otherwise null.
   */
  private static TimeoutEntry add(TimeoutManager manager, CountDownLatch latch,
      int timeout, String id)
  {
    TestTimeoutEntry entry = new TestTimeoutEntry(id, timeout, latch);
    return add(manager, entry) ? entry : null;
  }

  private static boolean add(TimeoutManager manager, TestTimeoutEntry entry)
  {
    String id = entry.getID();

    if (manager.add(entry))
    {
      System.out.println("timeout entry " + id + " added");
      return true;
    }

    System.out.println("timeout entry " + id + " not added");
    // A refused entry will never expire, so its count is released here.
    entry.getLatch().countDown();

    return false;
  }

  private static void stop(TimeoutManager manager, CountDownLatch latch)
  {
    if (manager.stop())
    {
      System.out.println("timeout manager stopped");
      long latchCount = latch.getCount();
      // Drains the latch: with 3 left, three countdowns bring it to 0 and test() returns.
      for (int i = 0; i < latchCount; i++)
        latch.countDown();
    }
    else
    {
      System.out.println("timeout manager not stopped");
    }
  }

  private static class ListenerAdder implements Runnable
  {
    private TimeoutManager manager;

    private Listener listener;

    private ListenerAdder(TimeoutManager manager, Listener listener)
    {
      this.manager = manager;
      this.listener = listener;
    }

    @Override
    public void run()
    {
      if (manager.addListener(listener))
        System.out.println("listener " + listener.getID() + " added");
      else
        System.out.println("listener " + listener.getID() + " not added");
    }
  }

  private static class Remover implements Runnable
  {
    private TimeoutManager manager;

    private TestTimeoutEntry entry;

    private Remover(TimeoutManager manager, TestTimeoutEntry entry)
    {
      this.manager = manager;
      this.entry = entry;
    }

    @Override
    public void run()
    {
      TimeoutManager.remove(manager, entry);
    }
  }

  private static class Stopper implements Runnable
  {
    private TimeoutManager manager;

    private CountDownLatch latch;

    private Stopper(TimeoutManager manager, CountDownLatch latch)
    {
      this.manager = manager;
      this.latch = latch;
    }

    @Override
    public void run()
    {
      TimeoutManager.stop(manager, latch);
    }
  }

  private static class Adder implements Runnable
  {
    private TimeoutManager manager;

    private TestTimeoutEntry entry;

    private Adder(TimeoutManager manager, CountDownLatch latch, int timeout, String id)
    {
      this.manager = manager;
      this.entry = new TestTimeoutEntry(id, timeout, latch);
    }

    private TestTimeoutEntry getEntry()
    {
      return entry;
    }

    @Override
    public void run()
    {
      TimeoutManager.add(manager, entry);
    }
  }

  private static class Listener implements TimeoutManagerListener
  {
    private String id;

    private Listener(String id)
    {
      this.id = id;
    }

    private String getID()
    {
      return id;
    }

    @Override
    public void stopped()
    {
      System.out.println("listener " + id + " stopped");
    }
  }

  private static class TestTimeoutEntry extends TimeoutEntry
  {
    private String id;

    private CountDownLatch latch;

    private TestTimeoutEntry(String id, long timeout, CountDownLatch latch)
    {
      super(timeout, TimeUnit.SECONDS);
      this.id = id;
      this.latch = latch;
    }

    private CountDownLatch getLatch()
    {
      return latch;
    }

    private String getID()
    {
      return id;
    }

    @Override
    protected void expired()
    {
      // Reports the timeout converted back to seconds, then counts down the shared latch.
      System.out.println("timeout entry " + id + " expired timeout=" +  getTimeout(TimeUnit.SECONDS) + "s");
      latch.countDown();
    }
  }
}
