// Stands in for the AR SDK's native SLAM engine library (MaxstARJNI), which can't be had here.
package com.jalvolix.ar;

import android.content.res.Configuration;
import android.hardware.Sensor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

// Plain Java engine state; every call is synchronized, as the GL thread and the UI thread both
// call in. Map file: lines "surface m0..m15", "box cx cy cz sx sy sz", "anchor x y z name".
class MaxstARJNI {

    private static final float NEAR = 0.03f;
    private static final float FAR = 100f;

    private static String appKey;
    private static int orientation;
    private static int surfaceWidth;
    private static int surfaceHeight;
    private static final float[] accelerometer = new float[3];
    private static final float[] gyroscope = new float[3];

    // Camera data: luminance frame, pose (camera to world, zeros = not tracking), first plane,
    // calibration {width, height, fx, fy, cx, cy}.
    private static byte[] gray;
    private static int grayWidth;
    private static int grayHeight;
    private static final float[] pose = new float[16];
    private static float[] plane;
    private static float[] calibration;

    // Tracker: type 0 = not started.
    private static int trackerType;
    private static int trackingOption;
    private static boolean searching;
    private static float[] surface;
    private static final float[] boxCenter = new float[3];
    private static final float[] boxScale = new float[3];
    private static final ArrayList<TagAnchor> anchors = new ArrayList<>();
    private static String mapPath;

    // The matrices of the last result, used again by the hit test.
    private static final float[] projection = new float[16];
    private static final float[] view = new float[16];

    static synchronized void init(String key) {
        appKey = key;
    }

    static synchronized void deinit() {
        destroyTracker();
        gray = null;
        plane = null;
        calibration = null;
        Arrays.fill(pose, 0);
        Arrays.fill(projection, 0);
        Arrays.fill(view, 0);
    }

    // The camera stops: no pose until the next frame.
    static synchronized void onPause() {
        Arrays.fill(pose, 0);
    }

    static synchronized void setScreenOrientation(int value) {
        orientation = value;
    }

    static synchronized void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    static synchronized void setSensorData(int type, float[] values, long timestamp) {
        if (type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(values, 0, accelerometer, 0, 3);
        } else if (type == Sensor.TYPE_GYROSCOPE) {
            System.arraycopy(values, 0, gyroscope, 0, 3);
        }
    }

    static synchronized void setCalibration(int width, int height, float fx, float fy, float cx,
                                            float cy) {
        calibration = new float[] {width, height, fx, fy, cx, cy};
    }

    // Every colour format in use starts with the Y plane, so the first width*height bytes are the
    // luminance.
    static synchronized void setFrame(byte[] data, int length, int width, int height,
                                      int colorFormat, float[] cameraPose, float[] intrinsic,
                                      float[] points, int[] pointIds, int pointCount,
                                      float[] planes, int planeCount, long timestamp) {
        if (data != null && length >= width * height) {
            if (gray == null || gray.length != width * height) {
                gray = new byte[width * height];
            }
            System.arraycopy(data, 0, gray, 0, width * height);
            grayWidth = width;
            grayHeight = height;
        }
        System.arraycopy(cameraPose, 0, pose, 0, 16);
        if (planeCount > 0 && !isZero(planes)) {
            plane = Arrays.copyOf(planes, 16);
        }
    }

    static void CameraDevice_yuv420888tonv21(ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                             byte[] nv21, int width, int height,
                                             int yRowStride, int yPixelStride,
                                             int uRowStride, int uPixelStride,
                                             int vRowStride, int vPixelStride,
                                             int uSize, int vSize) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[row * width + col] = y.get(row * yRowStride + col * yPixelStride);
            }
        }
        // Interleaved V,U at half resolution after the Y rows.
        int out = width * height;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int vi = row * vRowStride + col * vPixelStride;
                int ui = row * uRowStride + col * uPixelStride;
                nv21[out++] = vi < vSize ? v.get(vi) : 0;
                nv21[out++] = ui < uSize ? u.get(ui) : 0;
            }
        }
    }

    static synchronized void startTracker(int type) {
        trackerType = type;
    }

    // Tracking off; the surface, box and anchors are kept.
    static synchronized void stopTracker() {
        trackerType = 0;
    }

    static synchronized void destroyTracker() {
        trackerType = 0;
        searching = false;
        surface = null;
        mapPath = null;
        Arrays.fill(boxCenter, 0);
        Arrays.fill(boxScale, 0);
        anchors.clear();
    }

    static synchronized void findSurface(boolean search) {
        searching = search;
    }

    static synchronized void setTrackingOption(int option) {
        trackingOption = option;
    }

    static synchronized void addTrackerData(String data) {
        if (!data.startsWith("{")) {
            mapPath = data;
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            String scanner = json.optString("medium_scanner");
            String object = json.optString("object");
            if (scanner.equals("set_scale")) {
                apply(json, boxScale, false, "x_scale", "y_scale", "z_scale");
            } else if (scanner.equals("move_pos")) {
                apply(json, boxCenter, true, "x_pos", "y_pos", "z_pos");
            } else if (object.equals("add_anchor")) {
                float[] p = parsePosition(json.getString("position"));
                TagAnchor anchor = new TagAnchor();
                anchor.name = json.optString("anchor_name");
                anchor.positionX = p[0];
                anchor.positionY = p[1];
                anchor.positionZ = p[2];
                anchors.add(anchor);
            } else if (object.equals("remove_anchor")) {
                removeAnchor(parsePosition(json.getString("position")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A malformed command is ignored.
        }
    }

    // Sets (or adds to, when relative) each axis whose key is present; non-finite values are
    // ignored.
    private static void apply(JSONObject json, float[] target, boolean relative, String... keys)
            throws JSONException {
        for (int i = 0; i < 3; i++) {
            if (json.has(keys[i])) {
                float value = (float) json.getDouble(keys[i]);
                if (!Float.isNaN(value) && !Float.isInfinite(value)) {
                    target[i] = relative ? target[i] + value : value;
                }
            }
        }
    }

    // "x,y,z"
    private static float[] parsePosition(String text) {
        String[] parts = text.split(",");
        if (parts.length != 3) {
            throw new IllegalArgumentException(text);
        }
        return new float[] {Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()),
                Float.parseFloat(parts[2].trim())};
    }

    // Removes the nearest anchor within 1 mm of p.
    private static void removeAnchor(float[] p) {
        TagAnchor nearest = null;
        double best = 1e-3;
        for (TagAnchor a : anchors) {
            double d = Math.sqrt(sq(a.positionX - p[0]) + sq(a.positionY - p[1])
                    + sq(a.positionZ - p[2]));
            if (d <= best) {
                best = d;
                nearest = a;
            }
        }
        if (nearest != null) {
            anchors.remove(nearest);
        }
    }

    // Reads the map file named by addTrackerData; the tracker then tracks that map. An unreadable
    // file or one without a surface line changes nothing.
    static synchronized void loadTrackerData() {
        if (mapPath == null) {
            return;
        }
        float[] loadedSurface = null;
        float[] box = new float[] {0, 0, 0, 1, 1, 1};
        ArrayList<TagAnchor> loadedAnchors = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(mapPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.trim().split(" ", 5);
                if (f[0].equals("surface")) {
                    loadedSurface = floats(line.trim().split(" "), 1, 16);
                } else if (f[0].equals("box")) {
                    box = floats(line.trim().split(" "), 1, 6);
                } else if (f[0].equals("anchor") && f.length >= 4) {
                    float[] p = floats(f, 1, 3);
                    TagAnchor anchor = new TagAnchor();
                    anchor.positionX = p[0];
                    anchor.positionY = p[1];
                    anchor.positionZ = p[2];
                    anchor.name = f.length == 5 ? f[4] : "";
                    loadedAnchors.add(anchor);
                }
            }
        } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException e) {
            return;
        }
        if (loadedSurface == null) {
            return;
        }
        surface = loadedSurface;
        searching = false;
        System.arraycopy(box, 0, boxCenter, 0, 3);
        System.arraycopy(box, 3, boxScale, 0, 3);
        anchors.clear();
        anchors.addAll(loadedAnchors);
    }

    private static float[] floats(String[] fields, int from, int count) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = Float.parseFloat(fields[from + i]);
        }
        return values;
    }

    static synchronized SurfaceThumbnail saveSurfaceData(String path) {
        if (surface == null || gray == null) {
            return null;
        }
        StringBuilder text = new StringBuilder("surface");
        for (float value : surface) {
            text.append(' ').append(value);
        }
        text.append("\nbox");
        for (float value : boxCenter) {
            text.append(' ').append(value);
        }
        for (float value : boxScale) {
            text.append(' ').append(value);
        }
        text.append('\n');
        for (TagAnchor a : anchors) {
            text.append("anchor ").append(a.positionX).append(' ').append(a.positionY)
                    .append(' ').append(a.positionZ).append(' ').append(a.name).append('\n');
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (Writer writer = new FileWriter(file)) {
            writer.write(text.toString());
        } catch (IOException e) {
            return null;
        }

        // Every k-th pixel of every k-th row, at most 320 pixels wide.
        int k = (grayWidth + 319) / 320;
        int width = (grayWidth + k - 1) / k;
        int height = (grayHeight + k - 1) / k;
        byte[] data = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                data[row * width + col] = gray[row * k * grayWidth + col * k];
            }
        }
        return new SurfaceThumbnail(width, height, data);
    }

    // Once per render frame, after the camera frame has been handed in.
    static synchronized TrackingResult updateTrackingState() {
        boolean tracking = trackerType != 0 && !isZero(pose);
        if (searching && tracking && plane != null) {
            surface = plane.clone();
            searching = false;
            boxCenter[0] = plane[12];
            boxCenter[1] = plane[13];
            boxCenter[2] = plane[14];
            Arrays.fill(boxScale, 1);
        }

        makeProjection();
        if (!android.opengl.Matrix.invertM(view, 0, pose, 0)) {
            Arrays.fill(view, 0);
        }

        TagAnchor[] copies = new TagAnchor[anchors.size()];
        for (int i = 0; i < copies.length; i++) {
            TagAnchor a = anchors.get(i);
            copies[i] = new TagAnchor();
            copies[i].name = a.name;
            copies[i].positionX = a.positionX;
            copies[i].positionY = a.positionY;
            copies[i].positionZ = a.positionZ;
        }
        return new TrackingResult(tracking, surface != null, projection.clone(), view.clone(),
                boxCenter.clone(), copies);
    }

    // OpenGL projection from the calibration; in portrait the landscape camera image is turned a
    // quarter clockwise: screen x = image y, screen y = -image x (NDC).
    private static void makeProjection() {
        Arrays.fill(projection, 0);
        if (calibration == null) {
            return;
        }
        float w = calibration[0];
        float h = calibration[1];
        projection[0] = 2 * calibration[2] / w;
        projection[5] = 2 * calibration[3] / h;
        projection[8] = 1 - 2 * calibration[4] / w;
        projection[9] = 2 * calibration[5] / h - 1;
        projection[10] = -(FAR + NEAR) / (FAR - NEAR);
        projection[11] = -1;
        projection[14] = -2 * FAR * NEAR / (FAR - NEAR);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            for (int col = 0; col < 16; col += 4) {
                float x = projection[col];
                projection[col] = projection[col + 1];
                projection[col + 1] = -x;
            }
        }
    }

    // Casts the screen pixel's ray through the last result's projection and view onto the
    // surface plane (point: its translation, normal: its Y axis).
    static synchronized void getWorldPosition(float[] screen, float[] world) {
        Arrays.fill(world, 0, 3, 0);
        if (surface == null || gray == null || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        float[] clipToWorld = new float[16];
        Matrix.multiplyMM(clipToWorld, 0, projection, 0, view, 0);
        if (!android.opengl.Matrix.invertM(clipToWorld, 0, clipToWorld, 0)) {
            return;
        }
        float x = 2 * screen[0] / surfaceWidth - 1;
        float y = 1 - 2 * screen[1] / surfaceHeight;
        double[] near = unproject(clipToWorld, x, y, -1);
        double[] far = unproject(clipToWorld, x, y, 1);
        double[] dir = new double[3];
        double denominator = 0;
        double numerator = 0;
        for (int i = 0; i < 3; i++) {
            dir[i] = far[i] - near[i];
            denominator += surface[4 + i] * dir[i];
            numerator += surface[4 + i] * (surface[12 + i] - near[i]);
        }
        if (denominator == 0 || numerator / denominator < 0) {
            return;
        }
        double t = numerator / denominator;
        for (int i = 0; i < 3; i++) {
            world[i] = (float) (near[i] + t * dir[i]);
        }
    }

    private static double[] unproject(float[] m, float x, float y, float z) {
        double[] p = new double[4];
        for (int row = 0; row < 4; row++) {
            p[row] = m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row];
        }
        return new double[] {p[0] / p[3], p[1] / p[3], p[2] / p[3]};
    }

    // Looks at the first matrix only.
    private static boolean isZero(float[] m) {
        for (int i = 0; i < 16; i++) {
            if (m[i] != 0) {
                return false;
            }
        }
        return true;
    }

    private static double sq(double value) {
        return value * value;
    }
}
