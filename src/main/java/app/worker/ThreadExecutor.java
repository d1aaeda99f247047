package app.worker;

import java.util.concurrent.Executor;

import app.core.AppContainer;

// Mode 0 runs the task inline; any other mode hands it to the shared executor.
public final class ThreadExecutor implements Executor
{
    public final int mode;

    public ThreadExecutor(int i)
    {
        mode = i;
    }


    @Override
    public final void execute(Runnable r)
    {
        switch (mode)
        {
            // Any nonzero mode defers to the container's shared executor.
            default:
            {
                AppContainer container = AppContainer.getInstance();
                Executor executor = container.executors.main;
                executor.execute(r);
                break;
            }

            case 0:
                // Runs synchronously on the calling thread.
                r.run();


        }
    }

}
