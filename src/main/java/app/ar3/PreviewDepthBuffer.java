/*
 * Builds an offscreen framebuffer with an RGBA8 colour renderbuffer and a 32-bit float depth
 * renderbuffer at a requested size. allocate tries, from highest to lowest, every sample count
 * that both formats support and that lies between 1 and 4, then falls back to no multisampling.
 * The first combination that completes without a GL error is kept. A call at the current size
 * returns early; any other size releases the old buffers first. width and height are nonzero only
 * while a framebuffer exists.
 */
package app.ar3;

import android.opengl.GLES30;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

/**
 * Color and depth renderbuffers for the preview. Allocation tries each sample count supported by
 * both formats and falls back to no multisampling.
 */
public final class PreviewDepthBuffer {
  public final int[] attachments = new int[]{
      GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_DEPTH_ATTACHMENT, GLES30.GL_STENCIL_ATTACHMENT
  };
  /**
   * 0 means nothing is allocated. allocate uses this value, together with the size, to decide
   * whether it can skip reallocation.
   */
  public int framebuffer;
  public int colorRenderbuffer;
  public int depthRenderbuffer;
  public int width;
  public int height;

  /**
   * @throws IllegalStateException when no sample count yields a complete framebuffer at the
   *     requested size.
   */
  public void allocate(int targetWidth, int targetHeight) {
    if (targetWidth <= 0 || targetHeight <= 0) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    // The same size with a live framebuffer keeps the existing buffers.
    if (width == targetWidth && height == targetHeight && framebuffer != 0) {
      return;
    }
    release();
    Set<Integer> color = getSampleCounts(GLES30.GL_RGBA8);
    Set<Integer> depth = getSampleCounts(GLES30.GL_DEPTH_COMPONENT32F);
    // For example, colour counts {1,2,4} and depth counts {2,4} produce the order 4, 2, with 0
    // appended below, so three attempts are made.
    Collection commonSamples = CollectionsKt.sortedWith(CollectionsKt.intersect(color, depth), ComparisonsKt.reverseOrder());
    ArrayList candidates = new ArrayList(commonSamples.size() + 1);
    candidates.addAll(commonSamples);
    candidates.add(0);
    for (Object candidateObject : candidates) {
      int samples = ((Number) candidateObject).intValue();
      int[] buffers = new int[2];
      // Each attempt generates new renderbuffers; a failed attempt is deleted by release before
      // the next one.
      GLES30.glGenRenderbuffers(2, buffers, 0);
      colorRenderbuffer = buffers[0];
      depthRenderbuffer = buffers[1];
      GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, colorRenderbuffer);
      if (samples > 0) {
        GLES30.glRenderbufferStorageMultisample(GLES30.GL_RENDERBUFFER, samples, GLES30.GL_RGBA8, targetWidth, targetHeight);
      } else {
        GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_RGBA8, targetWidth, targetHeight);
      }
      GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, depthRenderbuffer);
      if (samples > 0) {
        GLES30.glRenderbufferStorageMultisample(GLES30.GL_RENDERBUFFER, samples, GLES30.GL_DEPTH_COMPONENT32F, targetWidth, targetHeight);
      } else {
        GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT32F, targetWidth, targetHeight);
      }
      // The array is reused to receive the framebuffer name.
      GLES30.glGenFramebuffers(1, buffers, 0);
      framebuffer = buffers[0];
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer);
      GLES30.glFramebufferRenderbuffer(
          GLES30.GL_FRAMEBUFFER,
          GLES30.GL_COLOR_ATTACHMENT0,
          GLES30.GL_RENDERBUFFER,
          colorRenderbuffer);
      GLES30.glFramebufferRenderbuffer(
          GLES30.GL_FRAMEBUFFER,
          GLES30.GL_DEPTH_ATTACHMENT,
          GLES30.GL_RENDERBUFFER,
          depthRenderbuffer);
      boolean complete = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) == GLES30.GL_FRAMEBUFFER_COMPLETE;
      // Storage calls report problems such as running out of memory only through glGetError, so a
      // complete status alone is not enough.
      int failingError = GLES30.glGetError();
      GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, 0);
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
      if (complete && failingError == 0) {
        width = targetWidth;
        height = targetHeight;
        return;
      }
      release();
    }
    // Every candidate, including 0, has failed; release has already zeroed all handles and sizes.
    throw new IllegalStateException("Cannot allocate preview depth buffer");
  }

  public static Set getSampleCounts(int internalFormat) {
    int[] countBuffer = new int[1];
    GLES30.glGetInternalformativ(
        GLES30.GL_RENDERBUFFER,
        internalFormat,
        GLES30.GL_NUM_SAMPLE_COUNTS,
        1,
        countBuffer,
        0);
    // Negative counts are treated as zero, so no second query is made.
    int count = Math.max(0, countBuffer[0]);
    int[] samples = new int[count];
    if (count != 0) {
      GLES30.glGetInternalformativ(
          GLES30.GL_RENDERBUFFER,
          internalFormat,
          GLES30.GL_SAMPLES,
          count,
          samples,
          0);
    }
    ArrayList ordered = new ArrayList();
    for (int index = 0; index < count; index++) {
      int value = samples[index];
      // Only counts from 1 to 4 are kept. A driver reporting {16, 8, 4, 2} yields {4, 2}.
      if (1 <= value && value < 5) {
        ordered.add(value);
      }
    }
    return CollectionsKt.toSet(ordered);
  }

  public void release() {
    if (framebuffer != 0) {
      GLES30.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
    }
    if (colorRenderbuffer != 0 || depthRenderbuffer != 0) {
      // Both are deleted in one call, because GL ignores a zero name in the list.
      GLES30.glDeleteRenderbuffers(
          2,
          new int[]{colorRenderbuffer, depthRenderbuffer},
          0);
    }
    framebuffer = 0;
    colorRenderbuffer = 0;
    depthRenderbuffer = 0;
    width = 0;
    height = 0;
  }
}
