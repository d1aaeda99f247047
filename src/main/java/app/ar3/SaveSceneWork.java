/*
 * Runs one of several background jobs as a Kotlin suspend lambda, chosen by variant: summarizing
 * element groups, changing a recent model's axes, copying an exported file to a document, writing
 * a QR PDF, or saving a model preview image. The coroutine runtime calls create to get an instance
 * bound to a completion, and invokeSuspend then runs the chosen job to the end without suspending;
 * invoke does both in one step. The axes update and the preview save both hold ModelCache.lock
 * while they read and write the entry list, so the two never interleave.
 */
package app.ar3;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AtomicFile;

import androidx.appcompat.app.AppCompatActivity;

import app.viewer.ModelAxes;
import app.viewer.ModelCache;
import app.viewer.GlbMesh;
import app.viewer.ModelEntry;
import app.viewer.PropertyValueFormatter;

import com.example.bim_inspector.ElementMetadata;
import com.example.bim_inspector.ui.QRCodeGeneratorActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.JobKt;

public final class SaveSceneWork extends SuspendLambda implements Function2<Object, Object, Object> {
   /**
    * Chooses the job. Values 0 to 3 match their switch cases, and any other value runs the
    * preview-saving default branch, for which create passes 4.
    */
   public final int variant;

   /**
    * For variant 0 this is the coroutine scope, set by create after construction; for other
    * variants it is the activity, export session or model cache the job works on.
    */
   public Object owner;

   /**
    * Job inputs whose types depend on variant; create and invokeSuspend cast them back to those
    * types.
    */
   public final Object primary;

   public final Object secondary;

   /**
    * Constructor for variants 1 to 4. Arity 2 tells SuspendLambda that the lambda takes a scope
    * plus a continuation.
    */
   public SaveSceneWork(Object owner, Object primary, Object secondary, Continuation completion, int variant) {
      super(2, completion);
      this.variant = variant;
      this.owner = owner;
      this.primary = primary;
      this.secondary = secondary;
   }

   /**
    * Constructor for variant 0. Owner stays null here until create stores the scope, so
    * invokeSuspend must run on an instance returned by create.
    */
   public SaveSceneWork(ArrayList groups, Map summaries, Continuation completion) {
      super(2, completion);
      this.variant = 0;
      this.primary = groups;
      this.secondary = summaries;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      switch (this.variant) {
         case 0: {
            SaveSceneWork work = new SaveSceneWork((ArrayList)this.primary, (Map)this.secondary, completion);
            work.owner = value;
            return work;
         }
         case 1:
            return new SaveSceneWork((AppCompatActivity)this.owner, (ModelEntry)this.primary, (ModelAxes)this.secondary, completion, 1);
         case 2:
            return new SaveSceneWork((ExportSession)this.owner, (Ref.ObjectRef)this.primary, (File)this.secondary, completion, 2);
         case 3:
            return new SaveSceneWork((QRCodeGeneratorActivity)this.owner, (Uri)this.primary, (List)this.secondary, completion, 3);
         default:
            return new SaveSceneWork((ModelCache)this.owner, (ModelEntry)this.primary, (Bitmap)this.secondary, completion, 4);
      }
   }

   @Override
   public final Object invoke(Object value, Object continuation) {
      int variant = this.variant;
      CoroutineScope scope = (CoroutineScope)value;
      Continuation completion = (Continuation)continuation;
      switch (variant) {
         case 0:
            return ((SaveSceneWork)this.create(scope, completion)).invokeSuspend(Unit.INSTANCE);
         case 1: {
            SaveSceneWork work = (SaveSceneWork)this.create(scope, completion);
            Unit unit = Unit.INSTANCE;
            work.invokeSuspend(unit);
            return unit;
         }
         case 2:
            return ((SaveSceneWork)this.create(scope, completion)).invokeSuspend(Unit.INSTANCE);
         case 3: {
            SaveSceneWork work = (SaveSceneWork)this.create(scope, completion);
            Unit unit = Unit.INSTANCE;
            work.invokeSuspend(unit);
            return unit;
         }
         default: {
            SaveSceneWork work = (SaveSceneWork)this.create(scope, completion);
            Unit unit = Unit.INSTANCE;
            work.invokeSuspend(unit);
            return unit;
         }
      }
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
         int variant = this.variant;
         switch (variant) {
            case 0: {
               // Collects type names, materials and a summary for every element group.
               Map summaries = (Map)this.secondary;
               CoroutineScope scope = (CoroutineScope)this.owner;
               // Rethrows if the value passed in carries a failure; every branch starts with this
               // check.
               ResultKt.throwOnFailure(result);
               // Insertion-ordered sets keep first-seen order and drop repeats, so each type name
               // and each material appears once in the result.
               AbstractCollection typeNames = new LinkedHashSet<>();
               AbstractCollection materials = new LinkedHashSet<>();
               Map groupSummaries = new LinkedHashMap<>();
               ArrayList groups = (ArrayList)this.primary;
               int size = groups.size();
               int index = 0;
               while (index < size) {
                  Object item = groups.get(index);
                  index++;
                  Pair pair = (Pair)item;
                  int groupId = ((Number)pair.getFirst()).intValue();
                  List elements = (List)pair.getSecond();
                  // Checks for cancellation once per group; a cancelled scope throws here before
                  // that group is read.
                  JobKt.ensureActive(scope.getCoroutineContext());
                  for (GlbMesh element : (List<GlbMesh>)elements) {
                     String label = element.layerName;
                     // A blank layer name falls back to meshType. For example, a layer of "  "
                     // with a mesh type of "Wall" records normalizeTypeName("Wall").
                     if (StringsKt.isBlank(label)) {
                        label = element.meshType;
                     }
                     typeNames.add(JSONUtils.normalizeTypeName(label));
                     ElementMetadata metadata = element.metadata;
                     String material;
                     if (metadata != null) {
                        material = metadata.getMaterial();
                     } else {
                        material = null;
                     }
                     // Missing metadata or a missing material becomes an empty string before
                     // filtering, and a blank filtered value is skipped instead of being added.
                     if (material == null) {
                        material = "";
                     }
                     String sanitized = PropertyValueFormatter.filterValidValues(material);
                     if (StringsKt.isBlank(sanitized)) {
                        sanitized = null;
                     }
                     if (sanitized != null) {
                        materials.add(sanitized);
                     }
                  }
                  Integer key = new Integer(groupId);
                  Quantity summary;
                  // A precomputed summary takes priority, even a null one stored under the group
                  // id. Otherwise JSONUtils.summarize runs, and any exception it throws becomes a
                  // null summary instead of failing the whole job.
                  if (summaries.containsKey(new Integer(groupId))) {
                     summary = (Quantity)summaries.get(new Integer(groupId));
                  } else {
                     Object computed;
                     try {
                        computed = JSONUtils.summarize(elements);
                     } catch (Throwable e) {
                        computed = ResultKt.createFailure(e);
                     }
                     if (computed instanceof Result.Failure) {
                        computed = null;
                     }
                     summary = (Quantity)computed;
                  }
                  groupSummaries.put(key, summary);
               }
               // The Triple holds type names, then materials, then a map from group id to summary
               // in group order; the map may contain null summaries.
               return new Triple(typeNames, materials, groupSummaries);
            }
            case 1: {
               // Stores new axes for a recent model and drops its outdated preview.
               ResultKt.throwOnFailure(result);
               ModelCache cache = new ModelCache((AppCompatActivity)this.owner);
               String hash = ((ModelEntry)this.primary).hash;
               ModelAxes axes = (ModelAxes)this.secondary;
               // Load, modify and save happen under ModelCache.lock so that concurrent updates to
               // the entry list are not lost.
               synchronized (ModelCache.lock) {
                  // The list is read once and reused for both the search and the rebuild, all
                  // under the lock, so no other locked update can change it in between.
                  Iterable entries = cache.readEntries();
                  Object found = null;
                  for (Object candidate : entries) {
                     if (Intrinsics.areEqual(((ModelEntry)candidate).hash, hash)) {
                        found = candidate;
                        break;
                     }
                  }
                  ModelEntry entry = (ModelEntry)found;
                  // Fails the job with an IllegalStateException when no entry has the given hash.
                  if (entry == null) {
                     throw new IllegalStateException("\u041c\u043e\u0434\u0435\u043b\u044c \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0432 \u043d\u0435\u0434\u0430\u0432\u043d\u0438\u0445. \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0438\u0441\u0445\u043e\u0434\u043d\u044b\u0439 GLB \u0435\u0449\u0451 \u0440\u0430\u0437.");
                  }
                  // Equal axes leave both the files and the list untouched. Different axes first
                  // delete the entry's files through deleteEntryFiles, then save a rebuilt list in
                  // the same order.
                  if (!Intrinsics.areEqual(entry.axes, axes)) {
                     cache.deleteEntryFiles(entry);
                     // Capacity hint: the entry count when it is known, otherwise 10.
                     ArrayList updated = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries, 10));
                     for (ModelEntry item : (Iterable<ModelEntry>)entries) {
                        if (Intrinsics.areEqual(item.hash, hash)) {
                           String itemHash = item.hash;
                           String name = item.name;
                           long sizeBytes = item.bytes;
                           long lastOpenedAt = item.used;
                           // Replaces only the matching entry with a copy that keeps its hash,
                           // name, size and timestamp and takes the new axes.
                           item = new ModelEntry(itemHash, name, sizeBytes, lastOpenedAt, axes);
                        }
                        updated.add(item);
                     }
                     cache.saveEntries(updated);
                  }
               }
               return Unit.INSTANCE;
            }
            case 2: {
               // Copies the exported file to the chosen document.
               ResultKt.throwOnFailure(result);
               // The content resolver comes from the export session's activity. The target Uri
               // held in the ObjectRef and the opened stream must both be non-null, or
               // checkNotNull throws. Mode "wt" truncates any existing content of the document.
               ContentResolver contentResolver = ((AppCompatActivity)((ExportSession)this.owner).activity).getContentResolver();
               Object target = ((Ref.ObjectRef)this.primary).element;
               Intrinsics.checkNotNull(target);
               OutputStream output = contentResolver.openOutputStream((Uri)target, "wt");
               Intrinsics.checkNotNull(output);
               File source = (File)this.secondary;
               Long copied;
               try {
                  FileInputStream input = new FileInputStream(source);
                  long count;
                  try {
                     // Copies in 8192-byte chunks and returns the total number of bytes.
                     count = ByteStreamsKt.copyTo(input, output, 8192);
                  } catch (Throwable e) {
                     // On failure, closeFinally closes the input and attaches any close error to
                     // the original exception before it propagates. The outer catch does the same
                     // for the output, so both streams close on every path.
                     try {
                        throw e;
                     } finally {
                        CloseableKt.closeFinally(input, e);
                     }
                  }
                  // On success the input is closed before the output, and the byte count is
                  // returned as a Long.
                  input.close();
                  copied = new Long(count);
               } catch (Throwable e) {
                  try {
                     throw e;
                  } finally {
                     CloseableKt.closeFinally(output, e);
                  }
               }
               output.close();
               return copied;
            }
            case 3: {
               // Writes the QR sheet to the chosen document.
               ResultKt.throwOnFailure(result);
               QRCodeGeneratorActivity activity = (QRCodeGeneratorActivity)this.owner;
               OutputStream output = activity.getContentResolver().openOutputStream((Uri)this.primary, "wt");
               // A null stream, meaning the provider could not open the document, fails the job
               // with an IllegalStateException before anything is written.
               if (output == null) {
                  throw new IllegalStateException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0444\u0430\u0439\u043b");
               }
               List items = (List)this.secondary;
               try {
                  // The QR bitmap is obtained through the activity's provider. writeQrPdf writes a
                  // document for the given items to the stream, and the stream is closed whether
                  // or not the write fails.
                  ArSessionHelper.writeQrPdf(output, items, (Bitmap)activity.qrBitmapProvider.getValue());
               } catch (Throwable e) {
                  try {
                     throw e;
                  } finally {
                     CloseableKt.closeFinally(output, e);
                  }
               }
               output.close();
               return Unit.INSTANCE;
            }
            default: {
               // Saves the preview only while the entry is still listed with the same axes.
               ResultKt.throwOnFailure(result);
               ModelCache cache = (ModelCache)this.owner;
               ModelEntry entry = (ModelEntry)this.primary;
               Bitmap bitmap = (Bitmap)this.secondary;
               // The preview is written only while an entry with the same hash and the same axes
               // is still listed. A preview rendered for axes that the axes update has since
               // replaced is therefore dropped, and an empty list writes nothing.
               synchronized (ModelCache.lock) {
                  List entries = cache.readEntries();
                  if (!entries.isEmpty()) {
                     Iterator iterator = entries.iterator();
                     boolean stillCurrent = false;
                     while (iterator.hasNext()) {
                        ModelEntry existing = (ModelEntry)iterator.next();
                        if (Intrinsics.areEqual(existing.hash, entry.hash) && Intrinsics.areEqual(existing.axes, entry.axes)) {
                           stillCurrent = true;
                           break;
                        }
                     }
                     if (stillCurrent) {
                        // AtomicFile writes to a separate file and replaces the target only in
                        // finishWrite. failWrite discards that file, so a failed save leaves the
                        // previous full image in place.
                        AtomicFile file = new AtomicFile(cache.fullImageFile(entry));
                        FileOutputStream output = file.startWrite();
                        try {
                           // compress returning false is turned into an exception so that the
                           // write is discarded instead of committed.
                           if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                              throw new IllegalStateException("Check failed.");
                           }
                           file.finishWrite(output);
                           // Once the full PNG image is committed, older .png and .jpg files named
                           // by the hash are removed; AtomicFile.delete also removes its backup
                           // file.
                           new AtomicFile(new File(cache.modelDir, entry.hash + ".png")).delete();
                           new File(cache.modelDir, entry.hash + ".jpg").delete();
                        } catch (Exception e) {
                           file.failWrite(output);
                           throw e;
                        }
                     }
                  }
               }
               return Unit.INSTANCE;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows any Throwable unchanged, checked ones included, so the caller sees the
         // original exception.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
