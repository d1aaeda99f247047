package com.example.bim_inspector.ui;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.ar.core.Camera;
import com.google.ar.core.Pose;

import java.util.Random;

/** Camera pictures of a flat floor, drawn pixel by pixel for the stand-in camera's pose and intrinsics. */
final class FloorPictures {
    /** Grey value (0-255) of the floor at (x, z), in metres. */
    interface Floor {
        int grey(float x, float z);
    }

    /** The camera's orientation looking straight down (image up is world -Z). */
    static final float[] DOWN = {-0.70710677f, 0f, 0f, 0.70710677f};

    /**
     * Gives the camera the picture of the floor at height floorY seen from physical, and reports the
     * pose world.compose(physical): world places the physical room in ARCore's world.
     */
    static void show(Camera camera, Pose world, Pose physical, float floorY, Floor floor) {
        float[] f = camera.getImageIntrinsics().getFocalLength();
        float[] c = camera.getImageIntrinsics().getPrincipalPoint();
        int[] size = camera.getImageIntrinsics().getImageDimensions();
        float[] ex = physical.getXAxis(), ey = physical.getYAxis(), ez = physical.getZAxis();
        byte[] luma = new byte[size[0] * size[1]];
        for (int v = 0; v < size[1]; v++) {
            for (int u = 0; u < size[0]; u++) {
                float a = (u - c[0]) / f[0], b = -(v - c[1]) / f[1];
                float dx = a * ex[0] + b * ey[0] - ez[0], dy = a * ex[1] + b * ey[1] - ez[1], dz = a * ex[2] + b * ey[2] - ez[2];
                float t = (floorY - physical.ty()) / dy;
                luma[v * size[0] + u] = (byte) (t > 0 ? floor.grey(physical.tx() + t * dx, physical.tz() + t * dz) : 128);
            }
        }
        camera.setPose(world.compose(physical));
        camera.setImage(luma);
    }

    /** Random grey rectangles of 2 to 12 cm on 4 m by 4 m around the origin, 2 mm texels, read bilinearly. */
    static Floor rectangles(long seed) {
        int n = 2000;
        byte[] texels = new byte[n * n];
        java.util.Arrays.fill(texels, (byte) 128);
        Random random = new Random(seed);
        for (int r = 0; r < 6000; r++) {
            int w = 10 + random.nextInt(50), h = 10 + random.nextInt(50), x0 = random.nextInt(n - w), y0 = random.nextInt(n - h);
            byte grey = (byte) random.nextInt(256);
            for (int y = y0; y < y0 + h; y++) java.util.Arrays.fill(texels, y * n + x0, y * n + x0 + w, grey);
        }
        return (x, z) -> {
            float gx = (x + 2f) * 500f, gz = (z + 2f) * 500f;
            int ix = (int) Math.floor(gx), iz = (int) Math.floor(gz);
            if (ix < 0 || iz < 0 || ix >= n - 1 || iz >= n - 1) return 128;
            float fx = gx - ix, fz = gz - iz;
            float top = (texels[iz * n + ix] & 255) * (1 - fx) + (texels[iz * n + ix + 1] & 255) * fx;
            float bottom = (texels[(iz + 1) * n + ix] & 255) * (1 - fx) + (texels[(iz + 1) * n + ix + 1] & 255) * fx;
            return Math.round(top * (1 - fz) + bottom * fz);
        };
    }

    /** A white floor with the bitmap lying on it, side metres wide, centred at (cx, cz), its top towards -Z. */
    static Floor picture(Bitmap bitmap, float cx, float cz, float side) {
        return (x, z) -> {
            int px = (int) ((x - cx + side / 2) / side * bitmap.getWidth()), py = (int) ((z - cz + side / 2) / side * bitmap.getHeight());
            if (px < 0 || py < 0 || px >= bitmap.getWidth() || py >= bitmap.getHeight()) return 255;
            return Color.red(bitmap.getPixel(px, py)) < 128 ? 0 : 255;
        };
    }
}
