/*
 * Adapts AbstractTask to Runnable: doRun calls runImpl and reports TRUE, and run calls start,
 * logging any Exception at SEVERE instead of throwing it.
 */
package so.util.concurrent;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class RunnableTask extends AbstractTask<Boolean> implements Runnable {

    public RunnableTask(String space) {
        super(space);
    }

    protected abstract void runImpl();

    @Override
    protected final Boolean doRun() {
        runImpl();
        return Boolean.TRUE;
    }

    @Override
    public final void run() {
        try {
            start();
        } catch (Exception ex) {
            Logger.getLogger(RunnableTask.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
