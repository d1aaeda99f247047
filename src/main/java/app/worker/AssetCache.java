package app.worker;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

/**
 * Results are delivered through dispatch, which runs the listener on the given executor.
 */
public final class AssetCache
{
    public final Executor executor;
    public final ResultCallback listener;
    public final String name;
    public final File file;
    public final byte[] sdkBytes;
    public PropertyValueFormatter[] sections;
    public byte[] buffer;
    public boolean ready = false;

    public AssetCache(AssetManager assets, Executor executor, ResultCallback listener, String name, File file)
    {
        this.executor = executor;
        this.listener = listener;
        this.name = name;
        this.file = file;
        // sdkBytes is chosen for API levels 24–33 only and stays null on any other level.
        int sdk = Build.VERSION.SDK_INT;
        byte[] resolved = null;
        if (sdk <= 33)
        {
            switch (sdk)
            {
                case 24: case 25: resolved = ElementData.SDK_24_25; break;
                case 26: resolved = ElementData.SDK_26; break;
                case 27: resolved = ElementData.SDK_27; break;
                case 28: case 29: case 30: resolved = ElementData.SDK_28_30; break;
                case 31: case 32: case 33: resolved = ElementData.SDK_31_33; break;
                default: break;
            }
        }
        this.sdkBytes = resolved;
    }

    /**
     * Returns null when openFd throws FileNotFoundException, as it does for assets stored
     * compressed, so callers must handle null.
     */
    public final FileInputStream openInputStream(AssetManager assets, String name) throws IOException {
        try {
            android.content.res.AssetFileDescriptor afd = assets.openFd(name);
            return afd.createInputStream();
        } catch (FileNotFoundException exception) {
            String message = exception.getMessage();
            if (message != null) message.contains("compressed");
            return null;
        }
    }

    /**
     * The listener receives i and serializable on the executor's thread, not the caller's.
     */
    public final void dispatch(int i, Serializable serializable)
    {
        executor.execute(new TaskRunnable(
                this,

                i,

                serializable, 0));
    }
}
