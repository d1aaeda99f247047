/*
 * Runs one of two long jobs as a coroutine lambda: create copies the captured arguments into a
 * fresh instance bound to the scope, invoke runs it, and invokeSuspend picks the branch from
 * variant. The download branch prunes the link cache and rewrites share links from two cloud hosts
 * into direct file URLs. It then streams the body into a temporary .part file under size,
 * free-space and cancellation checks while posting progress to the UI thread, sniffs the format
 * from the first bytes and renames the file. The drawing branch gathers model edges, rasterises
 * the model's triangles into a depth buffer, keeps the unhidden runs of each edge, drops
 * duplicates and passes the result to the drawing writer. Both branches poll a BooleanTask made
 * from the scope to stop early.
 */
package app.ar3;

import android.app.Activity;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.internal.ProgressionUtilKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.JobKt;

// Coroutine body with two variants: 0 downloads a model from a public link,
// 1 computes the visible wireframe of a model and writes it to a file.
public final class ModelImportTask extends SuspendLambda implements Function2<Object, Object, Object> {
   /**
    * Scope handed to create; each branch reads it to build its BooleanTask, and the drawing branch
    * also checks its job before writing.
    */
   public Object scope;
   /**
    * Selects the branch in create, invoke and invokeSuspend: 0 for the download, any other value
    * for the drawing.
    */
   public final int variant;
   /**
    * The five captured arguments below have variant-specific types. Variant 0 uses URL,
    * ExportSession, InfoSheetDialog, ProgressBar and TextView; variant 1 uses MeasureState, File,
    * ArrayList, GridOptions and String.
    */
   public final Object source;
   public final Object target;
   public final Object extras;
   public final Object settings;
   public final Object label;

   /**
    * The arity 2 passed to the superclass matches the Function2 contract of scope plus
    * continuation.
    */
   public ModelImportTask(Object source, Object target, Object extras, Object settings, Object label, Continuation completion, int variant) {
      super(2, completion);
      this.variant = variant;
      this.source = source;
      this.target = target;
      this.extras = extras;
      this.settings = settings;
      this.label = label;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      // Casts the captured values back to the types of the selected variant, so a wrong argument
      // type fails here with ClassCastException rather than inside invokeSuspend.
      switch (variant) {
         case 0: {
            ModelImportTask task = new ModelImportTask((URL) source, (ExportSession) target, (InfoSheetDialog) extras, (ProgressBar) settings, (TextView) label, completion, 0);
            task.scope = value;
            return task;
         }
         default: {
            ModelImportTask task = new ModelImportTask((MeasureState) source, (File) target, (ArrayList) extras, (GridOptions) settings, (String) label, completion, 1);
            task.scope = value;
            return task;
         }
      }
   }

   @Override
   public final Object invoke(Object value, Object continuation) {
      CoroutineScope coroutineScope = (CoroutineScope) value;
      Continuation completion = (Continuation) continuation;
      switch (variant) {
         case 0:
            // The download branch yields its DownloadEntry as the lambda result.
            return ((ModelImportTask) create(coroutineScope, completion)).invokeSuspend(Unit.INSTANCE);
         default: {
            ModelImportTask task = (ModelImportTask) create(coroutineScope, completion);
            Unit unit = Unit.INSTANCE;
            // The drawing branch's result is discarded and Unit is returned in its place.
            task.invokeSuspend(unit);
            return unit;
         }
      }
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Every throwable from either branch reaches rethrow below, so checked IOExceptions leave
      // unwrapped.
      try {
         switch (this.variant) {
            case 0: {
               CoroutineScope scope = (CoroutineScope) this.scope;
               // Rethrows if the resumed value is a failed Result; on the first run the value is
               // Unit and nothing happens.
               ResultKt.throwOnFailure(result);
               URL url = (URL) source;
               ExportSession session = (ExportSession) target;
               Activity activity = session.activity;
               File cacheDir = activity.getCacheDir();
               // Downloads are kept in a dedicated cache subfolder, so the age sweep below touches
               // only files this branch wrote.
               File dir = new File(cacheDir, "link_import");
               AtomicReference active = session.connection;
               // Predicate polled through ModelUtils to decide whether the download should
               // continue.
               BooleanTask activeCheck = new BooleanTask(scope, 0);
               InfoSheetDialog dialog = (InfoSheetDialog) extras;
               ProgressBar progressBar = (ProgressBar) settings;
               TextView label = (TextView) this.label;
               // mkdirs returns false if the folder already exists, which is harmless. listFiles
               // then returns null only if the folder is still unusable, and that case is skipped.
               dir.mkdirs();

               // Drop cached downloads older than a week
               File[] files = dir.listFiles();
               if (files != null) {
                  ArrayList stale = new ArrayList<>();
                  for (File cached : files) {
                     // 604800000 ms is seven days. Stale files are collected first and deleted
                     // after the scan.
                     if (System.currentTimeMillis() - cached.lastModified() > 604800000L) {
                        stale.add(cached);
                     }
                  }
                  int size = stale.size();
                  int index = 0;
                  while (index < size) {
                     Object item = stale.get(index);
                     index++;
                     ((File) item).delete();
                  }
               }

               String path = url.getPath();
               // Default display name is the last path segment, URL-decoded. For example,
               // /files/My%20House.ifc gives My House.ifc, which is then sanitised. A path without
               // a slash is used whole.
               String decodedName = URLDecoder.decode(StringsKt.substringAfterLast(path, '/', path), "UTF-8");
               String displayName = ModelUtils.sanitizeFileName(decodedName);
               Set yandexHosts = SetsKt.setOf(new String[]{"disk.yandex.ru", "disk.yandex.com", "disk.yandex.kz",
                       "disk.yandex.by", "yadi.sk", "disk.360.yandex.ru", "disk.360.yandex.com",
                       "disk.360.yandex.kz", "disk.360.yandex.by"});
               String host = url.getHost();
               Locale locale = Locale.ROOT;
               // Lowercasing with Locale.ROOT makes the host match case-insensitive and
               // independent of the device language.
               String lowerHost = host.toLowerCase(locale);
               if (yandexHosts.contains(lowerHost)) {
                  // Resolve Yandex Disk public links through the public resources API
                  String query = "public_key=" + URLEncoder.encode(url.toString(), "UTF-8");
                  JSONObject object = ModelUtils.fetchJson(active, activeCheck,
                          "https://cloud-api.yandex.net/v1/disk/public/resources?" + query);
                  // optString returns an empty string for a missing type, so any resource not
                  // reported as a file is rejected.
                  if (!Intrinsics.areEqual(object.optString("type"), "file")) {
                     throw new IOException("\u042d\u0442\u043e \u043f\u0430\u043f\u043a\u0430. \u0421\u043a\u043e\u043f\u0438\u0440\u0443\u0439\u0442\u0435 \u043f\u0443\u0431\u043b\u0438\u0447\u043d\u0443\u044e \u0441\u0441\u044b\u043b\u043a\u0443 \u043d\u0430 \u0441\u0430\u043c \u0444\u0430\u0439\u043b IFC \u0438\u043b\u0438 GLB.");
                  }
                  String name = object.optString("name", "\u041c\u043e\u0434\u0435\u043b\u044c");
                  displayName = ModelUtils.sanitizeFileName(name);
                  // 4294967296 bytes is 4 GiB. optLong yields 0 when size is absent, so a missing
                  // size passes here and is caught by the checks during download instead.
                  if (object.optLong("size") > 4294967296L) {
                     throw new IOException("\u0424\u0430\u0439\u043b \u0431\u043e\u043b\u044c\u0448\u0435 4 \u0413\u0411. \u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u044c\u0442\u0435 GLB \u043d\u0430 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0435.");
                  }
                  // getString throws JSONException if the response lacks href, which aborts the
                  // import.
                  String href = ModelUtils.fetchJson(active, activeCheck,
                          "https://cloud-api.yandex.net/v1/disk/public/resources/download?" + query)
                          .getString("href");
                  url = ModelUtils.toUrl(href);
               } else {
                  Set dropboxHosts = SetsKt.setOf(new String[]{"dropbox.com", "www.dropbox.com"});
                  String dropboxHost = url.getHost();
                  String lowerDropboxHost = dropboxHost.toLowerCase(locale);
                  if (dropboxHosts.contains(lowerDropboxHost)) {
                     // Force a direct download: keep every query parameter except "dl", then set dl=1
                     Uri.Builder builder = Uri.parse(url.toString()).buildUpon().clearQuery();
                     Uri uri = Uri.parse(url.toString());
                     Iterable queryParameterNames = uri.getQueryParameterNames();
                     ArrayList kept = new ArrayList<>();
                     for (Object parameter : queryParameterNames) {
                        if (!Intrinsics.areEqual((String) parameter, "dl")) {
                           kept.add(parameter);
                        }
                     }
                     int size = kept.size();
                     int index = 0;
                     while (index < size) {
                        Object item = kept.get(index);
                        index++;
                        String parameter = (String) item;
                        builder.appendQueryParameter(parameter, uri.getQueryParameter(parameter));
                     }
                     builder.appendQueryParameter("dl", "1");
                     String direct = builder.build().toString();
                     url = ModelUtils.toUrl(direct);
                  }
               }

               // The .part file gets a unique name in the cache folder. The finally at the end
               // deletes it on every exit, including cancellation and errors.
               File tempFile = File.createTempFile("model-", ".part", dir);
               try {
                  // The connection is published through the session's shared reference together
                  // with the cancellation predicate; the finally below releases it.
                  HttpURLConnection connection = ModelUtils.openConnection(active, activeCheck, url);
                  try {
                     long contentLength = connection.getContentLengthLong();
                     // getContentLengthLong is -1 when the server sends no length, so this check
                     // and the space check apply only to known sizes.
                     if (contentLength > 4294967296L) {
                        throw new IOException("\u0424\u0430\u0439\u043b \u0431\u043e\u043b\u044c\u0448\u0435 4 \u0413\u0411. \u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u044c\u0442\u0435 GLB \u043d\u0430 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0435.");
                     }
                     // Requires room for the whole body plus a 67108864-byte (64 MiB) reserve. For
                     // example, a 100 MiB file needs at least 164 MiB free.
                     if (contentLength > 0L && dir.getUsableSpace() < contentLength + 67108864L) {
                        throw new IOException("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u0430\u043c\u044f\u0442\u0438 \u0434\u043b\u044f \u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f \u043c\u043e\u0434\u0435\u043b\u0438");
                     }

                     // Prefer the RFC 5987 encoded file name, then the plain one
                     String headerField = connection.getHeaderField("Content-Disposition");
                     if (headerField == null) {
                        headerField = "";
                     }
                     // Matches the RFC 5987 form, for example filename*=UTF-8''My%20Model.glb,
                     // capturing up to the next semicolon and URL-decoding it to My Model.glb.
                     Pattern encodedPattern = Pattern.compile("filename\\*=(?:UTF-8|utf-8)''([^;]+)");
                     Matcher encodedMatcher = encodedPattern.matcher(headerField);
                     Matcher encodedMatch;
                     if (!encodedMatcher.find(0)) {
                        encodedMatch = null;
                     } else {
                        encodedMatch = encodedMatcher;
                     }
                     String encodedName;
                     if (encodedMatch != null) {
                        encodedName = encodedMatch.group(1);
                     } else {
                        encodedName = null;
                     }
                     // Matches filename=plan.ifc or filename="plan.ifc", capturing plan.ifc
                     // without the quotes.
                     Pattern plainPattern = Pattern.compile("filename=\"?([^\";]+)");
                     Matcher plainMatcher = plainPattern.matcher(headerField);
                     Matcher plainMatch;
                     if (!plainMatcher.find(0)) {
                        plainMatch = null;
                     } else {
                        plainMatch = plainMatcher;
                     }
                     String plainName;
                     if (plainMatch != null) {
                        plainName = plainMatch.group(1);
                     } else {
                        plainName = null;
                     }
                     // The encoded name wins over the plain one. If the header carries neither,
                     // the name from the URL or the cloud API stays.
                     if (encodedName != null) {
                        String decoded = URLDecoder.decode(encodedName, "UTF-8");
                        displayName = ModelUtils.sanitizeFileName(decoded);
                     } else if (plainName != null) {
                        displayName = ModelUtils.sanitizeFileName(plainName);
                     }

                     InputStream inputStream = connection.getInputStream();
                     BufferedInputStream input;
                     // An existing BufferedInputStream is reused rather than wrapped a second
                     // time.
                     if (inputStream instanceof BufferedInputStream) {
                        input = (BufferedInputStream) inputStream;
                     } else {
                        input = new BufferedInputStream(inputStream, 8192);
                     }
                     long total;
                     try {
                        FileOutputStream fileOutput = new FileOutputStream(tempFile);
                        BufferedOutputStream output = new BufferedOutputStream(fileOutput, 8192);
                        try {
                           // Data moves in 64 KiB chunks, while the two buffered streams use 8 KiB
                           // buffers.
                           byte[] buffer = new byte[65536];
                           total = 0L;
                           long reported = 0L;
                           while (true) {
                              // Checked before every read, so cancellation takes effect within one
                              // chunk.
                              ModelUtils.checkCancelled(activeCheck);
                              int read = input.read(buffer);
                              if (read < 0) {
                                 break;
                              }
                              total += (long) read;
                              // The running total enforces the 4 GiB cap even when the server sent
                              // no length or understated it.
                              if (total > 4294967296L) {
                                 throw new IOException("\u0424\u0430\u0439\u043b \u0431\u043e\u043b\u044c\u0448\u0435 4 \u0413\u0411");
                              }
                              // Report progress every 512 KB and at the end
                              if (total - reported >= 524288L || total == contentLength) {
                                 // The 64 MiB free-space reserve is rechecked at each report, so a
                                 // disk that fills during the transfer stops it. With an unknown
                                 // length of -1, reports happen only every 512 KiB.
                                 if (dir.getUsableSpace() < 67108864L) {
                                    throw new IOException("\u041f\u0430\u043c\u044f\u0442\u044c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u0430");
                                 }
                                 // Each update gets its own snapshot of total, so later reads
                                 // don't change what the UI thread shows.
                                 activity.runOnUiThread(new ProgressUpdater(dialog, progressBar, contentLength, total, label));
                                 reported = total;
                              }
                              // The write comes after the limit and space checks, so a chunk that
                              // breaks a limit is never written.
                              output.write(buffer, 0, read);
                           }
                        } catch (Throwable e) {
                           // closeFinally closes the stream and attaches any close failure as
                           // suppressed to the original error, which is then rethrown.
                           CloseableKt.closeFinally(output, e);
                           throw e;
                        }
                        output.close();
                     } catch (Throwable e) {
                        CloseableKt.closeFinally(input, e);
                        throw e;
                     }
                     input.close();
                     // A known length that doesn't match the bytes received means the transfer
                     // ended early.
                     if (contentLength > 0L && total != contentLength) {
                        throw new IOException("\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435 \u043e\u0431\u043e\u0440\u0432\u0430\u043b\u043e\u0441\u044c. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.");
                     }
                  } finally {
                     connection.disconnect();
                     // Clears the shared reference only while it still holds this connection; if
                     // another connection has replaced it, the loop stops and leaves that one
                     // alone.
                     while (!active.compareAndSet(connection, null) && active.get() == connection) {}
                  }

                  // A cancellation that arrived after the last chunk is honoured before any file
                  // is renamed.
                  ModelUtils.checkCancelled(activeCheck);
                  FileInputStream check = new FileInputStream(tempFile);
                  String extension;
                  try {
                     // The format comes from the first 256 bytes, not the name or headers, so a
                     // login page served instead of a model yields null.
                     extension = ModelUtils.detectModelExtension(ModelUtils.readBytes(check, 256, false));
                  } catch (Throwable e) {
                     CloseableKt.closeFinally(check, e);
                     throw e;
                  }
                  check.close();
                  if (extension == null) {
                     throw new IOException("\u041f\u043e \u0441\u0441\u044b\u043b\u043a\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d \u043d\u0435 IFC/GLB. \u041d\u0443\u0436\u043d\u0430 \u043f\u0443\u0431\u043b\u0438\u0447\u043d\u0430\u044f \u0441\u0441\u044b\u043b\u043a\u0430 \u043d\u0430 \u0444\u0430\u0439\u043b, \u0431\u0435\u0437 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b \u0432\u0445\u043e\u0434\u0430.");
                  }
                  // The display name is forced to end with the detected extension, ignoring case.
                  // For example, model.zip with glb gives model.glb, and House gives House.glb.
                  if (!StringsKt.endsWith(displayName, "." + extension, true)) {
                     displayName = StringsKt.substringBeforeLast(displayName, '.', displayName) + "." + extension;
                  }
                  String tempName = tempFile.getName();
                  // The unique temp name keeps its stem and swaps .part for the detected
                  // extension. For example, model-123.part becomes model-123.glb.
                  String storedName = StringsKt.substringBeforeLast(tempName, ".", tempName) + "." + extension;
                  File stored = new File(dir, storedName);
                  // renameTo reports failure by returning false rather than throwing, so the
                  // result has to be checked here.
                  if (!tempFile.renameTo(stored)) {
                     throw new IOException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0441\u043a\u0430\u0447\u0430\u043d\u043d\u044b\u0439 \u0444\u0430\u0439\u043b");
                  }
                  return new DownloadEntry(stored, displayName);
               } finally {
                  // After a successful rename this deletes nothing, since the old path is gone.
                  // The stored file therefore survives, while failed downloads leave no .part file
                  // behind.
                  tempFile.delete();
               }
            }
            default: {
               CoroutineScope scope = (CoroutineScope) this.scope;
               ResultKt.throwOnFailure(result);
               MeasureState view = (MeasureState) source;
               // Predicate invoked every 256 edges below and also passed to the edge collection
               // and mesh build.
               BooleanTask activeCheck = new BooleanTask(scope, 1);
               PlanGeometry model = view.geometry;
               List elements = model.faces;
               float[] max = model.maximum;

               // Largest extent of the model over the three axes
               IntIterator axes = new IntRange(0, 2).iterator();
               if (!axes.hasNext()) {
                  throw new NoSuchElementException();
               }
               int axis = axes.nextInt();
               List parts = model.sources;
               float[] min = model.minimum;
               // Extent is the largest of max minus min over x, y and z. For example, bounds from
               // (0,0,0) to (10,4,2) give 10.
               float extent = max[axis] - min[axis];
               while (axes.hasNext()) {
                  int nextAxis = axes.nextInt();
                  extent = Math.max(extent, max[nextAxis] - min[nextAxis]);
               }
               // Snap tolerance scales with the model but never drops below 1e-6. For example, an
               // extent of 100 gives 1e-5.
               double tolerance = Math.max(1e-06, extent * 1e-07);

               ArrayList edges = new ArrayList<>();
               DepthBuffer depth = new DepthBuffer(view);
               // Without sources, edges come straight from the faces. Otherwise sources are
               // grouped by their index, keeping first-seen order through the LinkedHashMap, and
               // each group is processed as one list.
               if (parts.isEmpty()) {
                  ModelUtils.collectEdges(activeCheck, view, depth, tolerance, edges, elements);
               } else {
                  LinkedHashMap groups = new LinkedHashMap<>();
                  Iterator iterator = parts.iterator();
                  while (iterator.hasNext()) {
                     Object part = iterator.next();
                     Integer groupId = ((MeshGeometry) part).index;
                     Object group = groups.get(groupId);
                     if (group == null) {
                        ArrayList newGroup = new ArrayList<>();
                        groups.put(groupId, newGroup);
                        group = newGroup;
                     }
                     ((List) group).add(part);
                  }
                  for (List group : (Collection<List>) groups.values()) {
                     ModelUtils.collectEdges(activeCheck, view, depth, tolerance, edges, new ShapeConcatList((ArrayList) group));
                  }
               }

               // Fill the depth buffer with the model's triangles
               PlanSectionMesh mesh = ModelUtils.buildMesh(model, view.sectionHeight, DisplayMode.WIREFRAME, elements, view.depthAxis(), activeCheck);
               // buildMesh may return null. The depth buffer then stays empty, and every on-screen
               // sample counts as visible.
               if (mesh != null) {
                  float[] vertices = mesh.triangles;
                  // Each nine floats form one triangle of three xyz vertices. This is the last
                  // start offset that is a multiple of 9: for 18 floats it is 9, giving offsets 0
                  // and 9, and for an empty array it is negative, so the loop is skipped.
                  int last = ProgressionUtilKt.getProgressionLastElement(0, vertices.length - 1, 9);
                  if (last >= 0) {
                     int offset = 0;
                     while (true) {
                        int second = offset + 3;
                        float[] first = ArraysKt.copyOfRange(vertices, offset, second);
                        int third = offset + 6;
                        float[] middle = ArraysKt.copyOfRange(vertices, second, third);
                        int next = offset + 9;
                        depth.addTriangle(first, middle, ArraysKt.copyOfRange(vertices, third, next));
                        if (offset == last) {
                           break;
                        }
                        offset = next;
                     }
                  }
               }

               // Keep only the parts of each edge that are not hidden behind the depth buffer
               ArrayList visible = new ArrayList<>();
               HashSet seen = new HashSet<>();
               Iterator iterator = edges.iterator();
               int index = 0;
               while (iterator.hasNext()) {
                  int nextIndex = index + 1;
                  Line segment = (Line) iterator.next();
                  // Cancellation is polled once per 256 edges. A false result ends the job with
                  // CancellationException.
                  if (index % 256 == 0 && !(Boolean) activeCheck.invoke()) {
                     throw new CancellationException();
                  }
                  // Depth bias also scales with the model, with a floor of 5e-5. For example, an
                  // extent of 100 gives 0.001.
                  float bias = Math.max(5e-05F, 1e-05F * extent);
                  float[] end = segment.end;
                  float[] start = segment.start;
                  float startX = depth.screenX(start);
                  float startY = depth.screenY(start);
                  float endX = depth.screenX(end);
                  float endY = depth.screenY(end);
                  float dx = endX - startX;
                  float dy = endY - startY;
                  // About 1.5 samples per screen pixel of edge length, clamped to between 1 and
                  // 4096 steps. For example, dx 3 and dy 4 give length 5, then 7.5, which rounds
                  // up to 8 steps and 9 samples at t = 0, 1/8, up to 1.
                  int steps = RangesKt.coerceIn((int) (float) Math.ceil((float) Math.hypot(dx, dy) * 1.5F), 1, 4096);
                  ArrayList pieces = new ArrayList<>();
                  if (steps >= 0) {
                     int step = 0;
                     int runStart = -1;
                     while (true) {
                        float stepCount = steps;
                        float t = step / stepCount;
                        float y = dy * t + startY;
                        int px = (int) (float) Math.floor(dx * t + startX);
                        int py = (int) (float) Math.floor(y);
                        int height = depth.height;
                        int width = depth.width;
                        float nearest;
                        // Takes the smallest finite depth in the 3x3 pixel neighbourhood, so an
                        // edge lying on a surface is compared with its surroundings rather than a
                        // single cell.
                        if (px >= 0 && px < width && py >= 0 && py < height) {
                           nearest = Float.POSITIVE_INFINITY;
                           for (int offsetY = -1; offsetY < 2; offsetY++) {
                              for (int offsetX = -1; offsetX < 2; offsetX++) {
                                 int sampleX = px + offsetX;
                                 int sampleY = py + offsetY;
                                 if (sampleX >= 0 && sampleX < width && sampleY >= 0 && sampleY < height) {
                                    int cell = sampleY * width + sampleX;
                                    float[] values = depth.depth;
                                    // The absolute-value test skips infinities and NaN, so only
                                    // cells holding real depth take part.
                                    if (Math.abs(values[cell]) <= Float.MAX_VALUE) {
                                       nearest = Math.min(nearest, values[cell]);
                                    }
                                 }
                              }
                           }
                        } else {
                           // Off-screen samples keep positive infinity, so the comparison below
                           // marks them hidden.
                           nearest = Float.POSITIVE_INFINITY;
                        }
                        // On screen with nothing drawn nearby: always visible
                        if (px >= 0 && px < width && py >= 0 && py < height && nearest == Float.POSITIVE_INFINITY) {
                           nearest = Float.NEGATIVE_INFINITY;
                        }
                        MeasureState bufferView = depth.view;
                        float startDepth = start[bufferView.depthAxis()];
                        // A sample is visible when its depth, interpolated along the view's depth
                        // axis and raised by the bias, is at least the nearest buffer depth.
                        boolean sampleVisible = (end[bufferView.depthAxis()] - start[bufferView.depthAxis()]) * t + startDepth + bias >= nearest;
                        if (sampleVisible && runStart < 0) {
                           runStart = step;
                        }
                        // A run closes on the first hidden sample, ending one step earlier, or at
                        // the last sample. For example, with 8 steps and samples 2 to 5 visible,
                        // the run becomes a piece from t = 0.25 to t = 0.625.
                        if ((!sampleVisible || step == steps) && runStart >= 0) {
                           int runEnd;
                           if (sampleVisible) {
                              runEnd = step;
                           } else {
                              runEnd = step - 1;
                           }
                           // Runs of a single sample are dropped, since they would give a
                           // zero-length piece.
                           if (runEnd > runStart) {
                              float fromT = runStart / stepCount;
                              float[] from = new float[3];
                              for (int component = 0; component < 3; component++) {
                                 float origin = start[component];
                                 from[component] = (end[component] - origin) * fromT + origin;
                              }
                              float toT = runEnd / stepCount;
                              float[] to = new float[3];
                              for (int component = 0; component < 3; component++) {
                                 float origin = start[component];
                                 to[component] = (end[component] - origin) * toT + origin;
                              }
                              // Each piece keeps the cut flag of the edge it came from.
                              boolean boundary = segment.cut;
                              pieces.add(new Line(boundary, from, to));
                           }
                           runStart = -1;
                        }
                        if (step == steps) {
                           break;
                        }
                        step++;
                     }
                  }
                  // Skip degenerate pieces and pieces already emitted
                  int size = pieces.size();
                  int pieceIndex = 0;
                  while (pieceIndex < size) {
                     Object item = pieces.get(pieceIndex);
                     pieceIndex++;
                     Line piece = (Line) item;
                     PointKey from = ModelUtils.snapPoint(tolerance, piece.start);
                     PointKey to = ModelUtils.snapPoint(tolerance, piece.end);
                     // Endpoints are snapped to the tolerance grid and ordered, so A to B and B to
                     // A share one key.
                     EdgeKey key = from.compareKeys(to) < 0 ? new EdgeKey(from, to) : new EdgeKey(to, from);
                     // A piece is skipped if both ends snap to the same point or its edge was
                     // already emitted by an earlier edge.
                     if (!from.equals(to) && seen.add(key)) {
                        visible.add(piece);
                     }
                  }
                  index = nextIndex;
               }
               Drawing drawing = new Drawing(visible, mesh);
               // Throws CancellationException if the job was cancelled during the visibility pass,
               // before the output file is opened.
               JobKt.ensureActive(scope.getCoroutineContext());
               File outputFile = (File) this.target;
               // Opening the stream creates or truncates the target file. The stream is closed on
               // both the success path and the error path.
               FileOutputStream stream = new FileOutputStream(outputFile);
               ArrayList extras = (ArrayList) this.extras;
               GridOptions options = (GridOptions) settings;
               String label = (String) this.label;
               try {
                  ModelUtils.writeDrawing(stream, view, drawing, extras, options, label);
               } catch (Throwable e) {
                  CloseableKt.closeFinally(stream, e);
                  throw e;
               }
               stream.close();
               return Unit.INSTANCE;
            }
         }
      } catch (Throwable thrown) {
         // rethrow never returns; wrapping it in throw only satisfies the compiler.
         throw rethrow(thrown);
      }
   }

   /**
    * Exploits generic type erasure so that any throwable, including checked exceptions, leaves
    * without being declared or wrapped.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
