/*
 * Collects java.util.Timer, Swing Timer and CordThread tasks under the object's lock, so that
 * killTasks can stop all of them at once. The lists are cleared afterwards, so the group can be
 * reused.
 */
package so.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class TaskGroup {
    private final List<Timer> tasksTimer = new ArrayList<Timer>();
    private final List<javax.swing.Timer> tasksSwing = new ArrayList<javax.swing.Timer>();
    private final List<CordThread> tasks = new ArrayList<CordThread>();
    
    public synchronized void addTask(Timer task) {
        // Duplicates are caught only when assertions are enabled; otherwise the same task is added
        // twice.
        assert !tasksTimer.contains(task);
        tasksTimer.add(task);
    }
    
    public synchronized void addTask(javax.swing.Timer task) {
        assert !tasksSwing.contains(task);
        tasksSwing.add(task);
    }
    
    public synchronized void addTask(CordThread task) {
        assert !tasks.contains(task);
        tasks.add(task);
    }
    
    public synchronized void killTasks() {
        for(Timer task : tasksTimer)
            task.cancel();
        tasksTimer.clear();
        for(javax.swing.Timer task : tasksSwing)
            task.stop();
        tasksSwing.clear();
        for(CordThread task : tasks)
            task.burst();
        tasks.clear();
    }
    
    /**
     * Thread with an abstract burst, which killTasks calls to end each registered thread.
     */
    public static abstract class CordThread extends Thread {
        public CordThread() {
            super();
        }

        public CordThread(String name) {
            super(name);
        }

        public CordThread(ThreadGroup group, String name) {
            super(group, name);
        }
        
        public abstract void burst();
    }
}
