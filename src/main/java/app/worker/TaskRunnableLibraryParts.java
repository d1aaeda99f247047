package app.worker;

import androidx.profileinstaller.ProfileInstaller;

/**
 * TaskRunnable kind 0: profileinstaller's DeviceProfileWriter result delivery (its mDiagnostics
 * field is private). profileinstaller is not a dependency and no app code creates kind 0. Kept
 * here unchanged, out of the build.
 */
final class TaskRunnableLibraryParts {
    int kind;
    int value;
    Object target;
    Object payload;

    void run()
    {
        switch (kind)
        {
        case 0:
            // target is the DiagnosticsCallback of the profileinstaller DeviceProfileWriter (its
            // mDiagnostics field is private).
            ProfileInstaller.DiagnosticsCallback diagnostics = (ProfileInstaller.DiagnosticsCallback) target;
            int i = this.value;
            Object obj = this.payload;
            // Runs on whichever thread the writer's executor uses, not on the thread that called
            // dispatch.
            diagnostics.onResultReceived(i, obj);
            break;

        }
    }
}
