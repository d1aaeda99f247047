package app.dispatch;

import android.content.Context;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * SwitchTask kind 1: a copy of emoji2's EmojiCompatInitializer.BackgroundDefaultLoader body. It
 * calls the protected EmojiCompat.Config.getMetadataRepoLoader(), emoji2 is not a dependency, and
 * no app code creates kind 1. Kept here unchanged, out of the build.
 */
final class SwitchTaskLibraryParts {
    int caseId;
    Object contextRef;
    Object dataRef;
    Object extraRef;

    void run() {
        switch (this.caseId) {
            case 1:
                Context factoryContext = (Context) this.contextRef;
                final EmojiCompat.MetadataRepoLoaderCallback receiver = (EmojiCompat.MetadataRepoLoaderCallback) this.dataRef;
                final ThreadPoolExecutor processingExecutor = (ThreadPoolExecutor) this.extraRef;
                try {
                    FontRequestEmojiCompatConfig provider = DefaultEmojiCompatConfig.create(factoryContext);
                    if (provider == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    // The executor is assigned under the loader's own lock before load() starts,
                    // so the load sees processingExecutor.
                    provider.setLoadingExecutor(processingExecutor);
                    // getMetadataRepoLoader() is protected in EmojiCompat.Config (library code of
                    // EmojiCompatInitializer.BackgroundDefaultLoader).
                    provider.getMetadataRepoLoader().load(new EmojiCompat.MetadataRepoLoaderCallback() {
                        @Override
                        public void onLoaded(MetadataRepo metadataRepo) {
                            try {
                                receiver.onLoaded(metadataRepo);
                            } finally {
                                processingExecutor.shutdown();
                            }
                        }

                        @Override
                        public void onFailed(Throwable throwable) {
                            try {
                                receiver.onFailed(throwable);
                            } finally {
                                processingExecutor.shutdown();
                            }
                        }
                    });
                    return;
                } catch (Throwable th) {
                    receiver.onFailed(th);
                    processingExecutor.shutdown();
                    return;
                }
        }
    }
}
