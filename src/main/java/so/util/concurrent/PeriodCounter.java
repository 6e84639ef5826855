/*
 * Counts events over a sliding window of period, grouped into buckets that each span at most
 * timeUnit on the SystemTime.currentNanoTime() clock. create registers each counter weakly in a
 * static queue. A task on the "Counter" scheduler sweeps that queue every second, dropping expired
 * buckets and discarding counters that were garbage collected.
 */
package so.util.concurrent;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import so.util.SystemTime;

public final class PeriodCounter {
	private final static Deque<PCItem> COUNTERS = new LinkedBlockingDeque<>();
	
	static{
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// A counter is put back after cleaning, and collected counters are not put back.
				// The pass ends at the first counter with nothing expired, or when no other
				// counter is waiting.
				for(PCItem item = COUNTERS.pollFirst(); item!=null; item = COUNTERS.pollFirst()){
					PeriodCounter pc = item.ref.get();
					if(pc!=null){
						if(pc.cleanIfNeeded() && !COUNTERS.isEmpty())
							COUNTERS.addLast(item);
						else{
							COUNTERS.addLast(item);
							return;
						}
					}
				}
			}
		};
		Threads.getInstance("Counter").scheduleWithFixedDelay(task, 1, 1, TimeUnit.SECONDS);
	}
	
	private final long period;
	private final long timeUnit;
	private final Deque<CounterItem> items = new LinkedList<>();
	private int count;
	
	private PeriodCounter(long period, long timeUnit){
		this.period = period;
		this.timeUnit = timeUnit;
	}
	
	public static PeriodCounter create(long period, long unit){
		PeriodCounter pc = new PeriodCounter(period, unit);
		COUNTERS.addLast(new PCItem(pc));
		return pc;
	}
	
	/**
	 * Reads without cleaning, so the count may still include expired buckets until the next sweep.
	 */
	public int getCount(){
		return count;
	}
	
	public int getActuallyCount(){
		synchronized(items){
			cleanIfNeeded();
			return count;
		}
	}
	
	public void add(){
		synchronized(items){
			long now = SystemTime.currentNanoTime();
			count++;
			CounterItem item = items.peekLast();
			// With period 60 and timeUnit 1, adds at 0.2 and 0.7 share one bucket and an add at
			// 1.5 opens a second. At 60.3 the first bucket, holding 2 events, expires.
			if(item == null || now - item.time > timeUnit){
				item = new CounterItem(now);
				items.addLast(item);
			}
			item.inc();
		}
	}
	
	private boolean cleanIfNeeded(){
		boolean rval=false;
		synchronized(items) {
			long before = SystemTime.currentNanoTime() - period;
			for(CounterItem item = items.peekFirst(); item!=null && item.time<=before; item = items.peekFirst()){
				items.pollFirst();
				count-=item.count;
				rval = true;
			}
		}
		return rval;
	}
	
	private static class CounterItem{
		private final long time;
		private int count;
		
		CounterItem(long time){
			this.time = time;
		}
		
		void inc(){
			count++;
		}
	}
	
	private static class PCItem{
		private final WeakReference<PeriodCounter> ref;
		
		PCItem(PeriodCounter counter){
			ref = new WeakReference<>(counter);
		}
	}
}
