package app.scene;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Replaces target with part (a fully written temporary file in the same directory): an atomic
 * move where the file system supports it, otherwise a replacing move or, below API 26, a rename.
 * Throws IOException when the file cannot be replaced.
 */
public final class AppHelpers implements Function2<File, File, Object> {
    public final int kind;

    public AppHelpers(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(File part, File target) {
        try {
            replace(part, target);
        } catch (IOException e) {
            // Function2 cannot declare the checked exception; the Kotlin caller gets the
            // IOException itself, unwrapped.
            throw AppHelpers.<RuntimeException>rethrow(e);
        }
        return Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable e) throws T {
        throw (T) e;
    }

    private static void replace(File part, File target) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return;
        }
        // rename(2) replaces an existing target atomically on Android's file systems.
        if (!part.renameTo(target)) {
            throw new IOException("Cannot replace " + target.getName());
        }
    }
}
