/*
 * Drives an ARCore Session as the camera source and forwards each new frame to CameraController.
 * start fixes the preferred size, and startInternal builds, configures and resumes the session
 * around a chosen CameraConfig. update is then called once per frame on the thread that owns the
 * GL context. It skips repeated frames, reads intrinsics once per session, copies the camera pose
 * and YUV image, optionally adds feature points and plane poses, and pushes them out. stop pauses
 * and drops the session at once and leaves isStop set, which the next update clears. The remaining
 * methods are queries and conversion helpers over the same shared fields.
 */
package com.jalvolix.ar;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.location.LocationManager;
import android.media.Image;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Size;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.jalvolix.ar.util.Vector3f;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shared mutable state lives in instance fields. The static instance field only refers to the
 * object made by the latest create call.
 */
class ARCoreCameraController {

    private static final String TAG = "MaxstAR";

    /**
     * Four floats per point: x, y and z in metres plus a 0 to 1 confidence, as written by
     * convertRawDepthImagesTo3dPointBuffer.
     */
    public static final int POSITION_FLOATS_PER_POINT = 4;

    /**
     * Overwritten by each create call, so getInstance on any object returns the most recently
     * created controller.
     */
    private static ARCoreCameraController instance = null;

    /**
     * Defaults apply until start overwrites them. startInternal passes them to
     * getCameraConfigResolutions.
     */
    private int preferredWidth = 640;
    private int preferredHeight = 480;
    private int cameraId;
    /**
     * Filled only by getInterPointCloud, and kept from an earlier call when a later cloud is
     * empty.
     */
    private float[] pointClouds;
    private int[] pointCloudIds;

    private String saveFolderName;

    private Session session = null;

    /**
     * A one-element array because Session.setCameraTextureNames takes an int array. The value -1
     * means no GL texture yet, which makes update call createTexture.
     */
    private int[] arcoreTextureId = new int[1];

    private final Object frameImageInUseLock = new Object();
    private final Object frameInUseLock = new Object();
    private byte[] yuvBuffer = null;
    private byte[] yBuffer = null;
    private byte[] uBuffer = null;
    private byte[] vBuffer = null;

    /**
     * Guards the one-time intrinsic read in update. stopThread clears it so each new session reads
     * intrinsics again.
     */
    private boolean cameraIntrinsicInitialize = false;

    /**
     * Column-major 4x4 camera pose from Pose.toMatrix. update zero-fills it on any frame that is
     * not tracking.
     */
    private float[] cameraPoseMatrix = new float[16];
    private float[] invertPoseMatrix = new float[16];
    /**
     * Holds fx, fy, cx, cy at the full camera image resolution. These unscaled values go to
     * CameraController, while CameraDevice receives the scaled copy.
     */
    private float[] intrinsic = new float[4];

    /**
     * Only TRACKING or STOPPED is ever stored here. savedTracking_state mirrors it and is what
     * getFusionTrackingState reads.
     */
    private TrackingState tracking_state = TrackingState.STOPPED;
    private TrackingState savedTracking_state = TrackingState.STOPPED;

    /**
     * Sized from the camera intrinsics on the first frame. It stays 0 by 0 before that, which is
     * what getWidth and getHeight return.
     */
    private CameraSize cameraSize = new CameraSize(0, 0);

    /**
     * Set to -1 until startInternal takes the chosen config's image size. The first tracked frame
     * then replaces it with the intrinsic image dimensions.
     */
    private int cameraWidth = -1;
    private int cameraHeight = -1;

    private LocationManager locationManager;

    /**
     * Path samples for updateTrigger, each at least 0.1 apart from the one before it.
     */
    private Vector<Vector3f> savedPositions = new Vector<Vector3f>();

    /**
     * Set by stop and consumed by update, which calls stopThread, clears the flag and returns.
     */
    private boolean isStop = false;
    private boolean isUpdate = false;
    private boolean isRecord = false;

    private int fps = 0;

    float floatFps = 0;
    double saveTime = 0;
    int saveTimeInterval = 0;
    int saveQueueCount = 0;

    private double send_latitude = 0;
    private double send_longitude = 0;
    private double send_altitude = 0;
    /**
     * Newest frame timestamp processed. A frame whose timestamp is not greater than this value is
     * ignored whole by update.
     */
    private long lastImageTimeStamp = 0;

    private boolean isEnablePointCloud = false;
    private boolean isEnablePlane = false;

    /**
     * Becomes true on the first frame that reports at least one plane, and is reset by stop.
     * getFusionTrackingState needs it.
     */
    private boolean isARFusionInitialized = false;
    private long depthTimestamp = -1;
    private boolean isEnableRawPointCloud = false;

    /**
     * Always builds a fresh controller with default fields and publishes it in the static field.
     */
    static ARCoreCameraController create() {
        instance = new ARCoreCameraController();

        return instance;
    }

    public ARCoreCameraController getInstance() {
        return instance;
    }

    /**
     * Returns a ResultCode value. It fails if a session already exists, if construction throws, or
     * if the camera cannot be resumed.
     */
    private int startInternal() {

        if (session != null) {
            return ResultCode.UnknownError.getValue();
        }

        Exception exception = null;
        String message = null;

        if (session == null) {
            // Forces the first update after start to generate a fresh GL texture on the GL thread,
            // rather than reuse an id from an earlier session.
            arcoreTextureId[0] = -1;
            try {
                Context context = MaxstAR.getApplicationContext();
                if (context == null) {
                    Log.i(TAG, "Context Null");
                }
                // A null context is only logged. The Session constructor then fails, the general
                // catch records the message, session stays null and start reports an error.
                session = new Session(context);
                Config config = session.getConfig();

                // Check whether the user's device supports the
                // Depth API.
                boolean isDepthSupported =
                        session.isDepthModeSupported(Config.DepthMode.AUTOMATIC);
                if (isDepthSupported) {
                    config.setDepthMode(Config.DepthMode.AUTOMATIC);
                } else {
                    config.setDepthMode(Config.DepthMode.DISABLED);
                }

                config.setFocusMode(Config.FocusMode.AUTO);
                // In LATEST_CAMERA_IMAGE mode update does not block for a new image, so the same
                // frame can come back twice; the timestamp check in update handles that.
                config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                config.setLightEstimationMode(Config.LightEstimationMode.ENVIRONMENTAL_HDR);
                if (session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                    config.setDepthMode(Config.DepthMode.AUTOMATIC);
                } else {
                    config.setDepthMode(Config.DepthMode.DISABLED);
                }

                session.configure(config);
                // Limits the candidate configs to those targeting 30 or 60 fps, before picking by
                // size.
                CameraConfigFilter filter =
                        new CameraConfigFilter(session)
                                .setTargetFps(
                                        EnumSet.of(CameraConfig.TargetFps.TARGET_FPS_30, CameraConfig.TargetFps.TARGET_FPS_60));

                List<CameraConfig> cameraConfigs = session.getSupportedCameraConfigs(filter);
                Log.i(TAG, "Size of supported CameraConfigs list is " + cameraConfigs.size());

                for (int i = 0; i < cameraConfigs.size(); i++) {
                    Log.i(TAG, "Image Size " + cameraConfigs.get(i).getImageSize());
                }

                Log.i(TAG, "Preferred Size : " + preferredWidth + "," + preferredHeight);
                // For example, preferring 640 by 480 among configs whose image and texture are
                // both 640 by 480 returns that config at once.
                CameraConfig selectedconfig = getCameraConfigResolutions(preferredWidth,
                        preferredHeight, cameraConfigs.toArray(new CameraConfig[cameraConfigs.size()]));
                Size selectedcameraSize = selectedconfig.getImageSize();

                Log.i(TAG, "Selected Camera Image Size" + selectedcameraSize);
                Log.i(TAG, "Selected Camera FPS" + selectedconfig.getFpsRange());
                cameraWidth = selectedcameraSize.getWidth();
                cameraHeight = selectedcameraSize.getHeight();

                // Applied while the session is still paused, before the first resume below.
                session.setCameraConfig(selectedconfig);

            } catch (UnavailableApkTooOldException e) {
                message = "Please update ARCore";
                exception = e;
            } catch (UnavailableSdkTooOldException e) {
                message = "Please update this app";
                exception = e;
            } catch (UnavailableDeviceNotCompatibleException e) {
                message = "This device does not support AR";
                exception = e;
            } catch (Exception e) {
                message = "Failed to create AR session";
                exception = e;
            }

            // Only the failure message is logged here. The decision rests on whether session was
            // created.
            if (message != null) {
                Log.i(TAG, "" + message + " : " + exception.getMessage());
            }
            if (session == null) {
                return ResultCode.UnknownError.getValue();
            }
        }

        // The session must be resumed before update() can produce frames. A camera that cannot
        // be opened is reported as an error.
        try {
            session.resume();
            session.pause();
            session.resume();
        } catch (CameraNotAvailableException e) {
            return ResultCode.UnknownError.getValue();
        }


        Log.i(TAG, "Android ARCoreCamera start done");

        return ResultCode.Success.getValue();
    }

    /**
     * The arguments are stored before the already-open check, so even a CameraAlreadyOpened result
     * replaces the preferred size and cameraId.
     */
    public int start(int cameraId, int preferredWidth, int preferredHeight) {
        this.cameraId = cameraId;
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;

        if (session != null) {
            return ResultCode.CameraAlreadyOpened.getValue();
        }

        return startInternal();
    }

    /**
     * stopThread pauses and releases the session at once. isStop is set afterwards, so the next
     * update runs stopThread again with no session, clears the flag and returns. The resets make
     * the next start begin with point clouds and planes disabled and fusion uninitialised.
     */
    public void stop() {
        stopThread();

        isEnableRawPointCloud = false;
        isStop = true;
        isRecord = false;
        fps = 0;
        floatFps = 0;
        saveTime = 0;
        saveTimeInterval = 0;
        saveQueueCount = 0;
        isEnablePointCloud = false;
        isEnablePlane = false;
        isARFusionInitialized = false;
        depthTimestamp = -1;
    }

    /**
     * It pauses the session before dropping it. It resets the texture id so a new session gets a
     * new texture, and it clears isStop unconditionally.
     */
    private void stopThread() {
        if (session != null) {
            session.pause();
            session = null;
            cameraIntrinsicInitialize = false;
            arcoreTextureId[0] = -1;
            yuvBuffer = null;
        }

        isStop = false;
    }

    /**
     * Must run with the GL context current, which is why update calls it rather than start. The
     * texture is bound as an external OES texture, with edge clamping and linear filtering.
     */
    private void createTexture() {
        if (arcoreTextureId[0] == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            arcoreTextureId[0] = textures[0];
        }

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, arcoreTextureId[0]);

        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);
    }

    /**
     * A non-negative id makes update skip createTexture and hand this id to ARCore. Setting -1
     * makes update generate a new one.
     */
    public void setCameraTexture(int textureId) {
        this.arcoreTextureId[0] = textureId;
    }

    public int getCameraTexture() {
        return arcoreTextureId[0];
    }

    public int getCameraWidth() {
        return cameraWidth;
    }

    public int getCameraHeight() {
        return cameraHeight;
    }

    public void stopRecord() {
        isRecord = false;
        fps = 0;
    }

    public void setEnablePointCloud(boolean enablePointCloud) {
        isEnablePointCloud = enablePointCloud;
    }

    public void setEnablePlane(boolean enablePlane) {
        isEnablePlane = enablePlane;
    }

    /**
     * Steps per call: handle a pending stop, fetch the frame, drop it if not newer, read
     * intrinsics once, record the pose, then copy the image. Tracked frames go to CameraController
     * with optional points and planes. Every frame with an image also goes to the fusion entry.
     */
    public void update(boolean savingPathRequested) {
        if (isStop) {
            stopThread();
            return;
        }

        if (session == null) {
            return;
        }

        // Any negative id counts as no texture.
        if (arcoreTextureId[0] < 0) {
            createTexture();
        }

        boolean canGetFrameImage = false;
        long timestamp = -1;
        Frame frame = null;

        TrackingState state = null;
        TrackingFailureReason trackingFailureReason = null;
        ColorFormat colorFormat = ColorFormat.NONE;
        int width = 0;
        int height = 0;

        try {
            isUpdate = true;
            // Set before every session.update so ARCore writes the camera image into this texture.
            session.setCameraTextureNames(arcoreTextureId);
            frame = session.update();
            timestamp = frame.getTimestamp();
            // The first frame passes because lastImageTimeStamp starts at 0. An equal timestamp
            // means the same frame came back again.
            if (lastImageTimeStamp >= timestamp) {
                return;
            }

            lastImageTimeStamp = timestamp;

            this.getPointCloud(frame);
            Camera camera = frame.getCamera();

            if (!cameraIntrinsicInitialize) {
                CameraIntrinsics cameraIntrinsics = camera.getImageIntrinsics();
                int[] dimension = cameraIntrinsics.getImageDimensions();
                float[] focalLength = cameraIntrinsics.getFocalLength();
                float[] principalPoint = cameraIntrinsics.getPrincipalPoint();

                int frameWidth = dimension[0];
                int frameHeight = dimension[1];

                cameraSize.width = frameWidth;
                cameraSize.height = frameHeight;

                float focalLengthX = focalLength[0];
                float focalLengthY = focalLength[1];
                float cx = principalPoint[0];
                float cy = principalPoint[1];

                intrinsic[0] = focalLengthX;
                intrinsic[1] = focalLengthY;
                intrinsic[2] = cx;
                intrinsic[3] = cy;

                // Calibration is reduced to a 640- or 720-wide base when the width is an exact
                // multiple. For example, 1920 by 1080 gives scale 3, so CameraDevice gets 640 by
                // 360 with focal lengths and principal point divided by 3. Width 1440 is not a
                // multiple of 640, so it gets scale 2 via 720. Other widths keep scale 1.
                int scale = 1;

                if ((frameWidth % 640) == 0) {
                    scale = frameWidth / 640;
                } else if ((frameWidth % 720) == 0) {
                    scale = frameWidth / 720;
                }

                CameraDevice cameraDevice = CameraDevice.getInstance();
                cameraDevice.setCalibrationData(
                        frameWidth / scale
                        , frameHeight / scale
                        , focalLengthX / (float)(scale)
                        , focalLengthY / (float)(scale)
                        , cx / (float)(scale)
                        , cy / (float)(scale)
                );

                cameraIntrinsicInitialize = true;
                // These replace the config-derived values from startInternal with the intrinsic
                // image dimensions.
                cameraWidth = frameWidth;
                cameraHeight = frameHeight;
            }

            state = camera.getTrackingState();
            trackingFailureReason = camera.getTrackingFailureReason();

            // Outside TRACKING the pose is zero-filled, so consumers see an all-zero matrix rather
            // than a stale pose.
            if (state == TrackingState.TRACKING) {
                camera.getPose().toMatrix(cameraPoseMatrix, 0);
                tracking_state = TrackingState.TRACKING;

            } else {
                tracking_state = TrackingState.STOPPED;
                Arrays.fill(cameraPoseMatrix, 0);
            }

            if (savedTracking_state != tracking_state) {
                savedTracking_state = tracking_state;
            }

            Image image = null;
            try {
                // Early in a session this throws NotYetAvailableException, caught below, and the
                // frame is then not forwarded. The finally block always closes the image, because
                // ARCore allows only a few acquired images at once.
                image = frame.acquireCameraImage();
                // This exception is not caught by the inner catch. It reaches the outer catch,
                // which logs it, after the finally has closed the image.
                if (image.getFormat() != ImageFormat.YUV_420_888) {
                    throw new IllegalArgumentException(
                            "Expected image in YUV_420_888 format, got format " + image.getFormat());
                }

                // 1st. acquire formatted image sizes
                width = image.getWidth();
                height = image.getHeight();

                colorFormat = ColorFormat.YUV420_888;

                Image.Plane yPlane = image.getPlanes()[0];
                Image.Plane uPlane = image.getPlanes()[1];
                Image.Plane vPlane = image.getPlanes()[2];

                // Byte counts still unread in each plane buffer. They size the packed copy and
                // place the chroma data after the luma.
                int uSize = uPlane.getBuffer().remaining();
                int vSize = vPlane.getBuffer().remaining();
                int ySize = yPlane.getBuffer().remaining();

                int offset = 0;

                // Only positive gaps are kept. For example, ySize 307200 and vSize 76800 give
                // offset 76800, which is used only by the YUV420 copy path.
                if (ySize/2 - vSize > 0) {
                    offset = (ySize/2 - vSize);
                }

                // Padded luma rows cannot be copied flat, so the native conversion packs the image
                // into a new NV21 array, reported as YUV420sp.
                if (yPlane.getRowStride() > width) {
                    this.yuvBuffer = YUV_420_888toNV21(image);
                    colorFormat = ColorFormat.YUV420sp;
                } else {

                    // Reused across frames and grown only when too small, with 100 spare bytes.
                    if (this.yuvBuffer == null || this.yuvBuffer.length < (ySize + uSize + vSize)) {
                        this.yuvBuffer = new byte[ySize + uSize + vSize + 100];
                    }

                    yPlane.getBuffer().get(this.yuvBuffer, 0, width * height);

                    if (image.getFormat() == ImageFormat.YUV_420_888) {
                        colorFormat = ColorFormat.YUV420_888;

                        // Chroma is laid out after ySize bytes, U first and then V, matching the
                        // YUV420_888 format value sent to the fusion call.
                        uPlane.getBuffer().get(this.yuvBuffer, ySize, uSize);
                        vPlane.getBuffer().get(this.yuvBuffer, ySize + uSize, vSize);

                    }
                    else {
                        colorFormat = ColorFormat.YUV420;
                        vPlane.getBuffer().get(this.yuvBuffer, ySize, vSize);
                        uPlane.getBuffer().get(this.yuvBuffer, ySize + vSize + offset, uSize);
                    }
                }

                canGetFrameImage = true;
            } catch (NotYetAvailableException e) {
                canGetFrameImage = false;
            } finally {
                if (image != null) {
                    image.close();
                }
            }

            if (canGetFrameImage) {

                // Only tracked frames reach the setNewCameraFrame calls. Untracked frames still go
                // to the fusion call below with a zero pose.
                if (state == TrackingState.TRACKING) {

                    int numpoints = 0;
                    int[] computed_pointcloudIds = null;
                    float[] computed_pointclouds = null;

                    if (isEnablePointCloud && !isEnableRawPointCloud) {

                        // try-with-resources releases the ARCore point cloud even if copying
                        // throws.
                        try (PointCloud pointCloud = frame.acquirePointCloud()) {

                            IntBuffer pointCloudIdsBuffer = pointCloud.getIds();
                            // The point count is the id count. ARCore point buffers hold four
                            // floats per point, so computed_pointclouds gets 4 times numpoints
                            // entries.
                            numpoints = pointCloudIdsBuffer.limit();
                            computed_pointcloudIds = new int[numpoints];
                            if (numpoints > 0) {
                                pointCloudIdsBuffer.get(computed_pointcloudIds);

                                FloatBuffer pointCloudPoseBuffer = pointCloud.getPoints();
                                computed_pointclouds = new float[pointCloudPoseBuffer.limit()];
                                pointCloudPoseBuffer.get(computed_pointclouds);
                            }
                        }
                    }
                    float[] computed_planeMatrix = null;

                    int numberPlane = 0;
                    // The plane list is queried even when planes are disabled, until the first
                    // frame that has at least one plane. That first plane flips
                    // isARFusionInitialized, and getFusionTrackingState() depends on that flag.
                    if (isEnablePlane  || !isARFusionInitialized) {
                        Collection<Plane> planeList = session.getAllTrackables(Plane.class);
                        numberPlane = planeList.size();

                        if (numberPlane > 0) {
                            // The array is sized for every plane, but only tracked planes that no
                            // other plane subsumes are copied. The others leave zeroed 16-float
                            // slots at the end, while numberPlane still counts every plane.
                            computed_planeMatrix = new float[(numberPlane * 16)];

                            int idx = 0;
                            for (Plane plane : planeList) {
                                if (plane.getTrackingState() == TrackingState.TRACKING
                                        && plane.getSubsumedBy() == null) {
                                    Pose planePose = plane.getCenterPose();
                                    float[] matrix = new float[16];
                                    planePose.toMatrix(matrix, 0);
                                    System.arraycopy(matrix, 0, computed_planeMatrix, idx, 16);
                                    idx += 16;
                                }
                            }
                            isARFusionInitialized = true;
                        }
                    }

                    // The richer entry is used when either points or planes exist; absent arrays
                    // stay null. Only the leading width times height luma bytes are described, as
                    // GRAY8. For 640 by 480 that is 307200 bytes.
                    if (numpoints != 0 || numberPlane != 0) {
                        CameraController.setNewCameraFrameAndPoseAndIntrinsicAndPointCloudAndPlaneAndTimestamp(this.yuvBuffer,
                                width * height,
                                width,
                                height,
                                ColorFormat.GRAY8.getValue(),
                                cameraPoseMatrix,
                                intrinsic,
                                computed_pointclouds,
                                computed_pointcloudIds,
                                numpoints,
                                computed_planeMatrix,
                                numberPlane,
                                timestamp
                        );
                    } else {
                        CameraController.setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(this.yuvBuffer,
                                width * height,
                                width,
                                height,
                                ColorFormat.GRAY8.getValue(),
                                cameraPoseMatrix,
                                intrinsic,
                                timestamp);
                    }

                }

                // The whole buffer and its real colour format go to fusion for every frame with an
                // image, tracked or not.
                if (this.yuvBuffer != null) {
                    CameraController.setNewFusionCameraFrameAndPoseAndTimestamp(this.yuvBuffer,
                            this.yuvBuffer.length,
                            width,

                            height,
                            colorFormat.getValue(),
                            cameraPoseMatrix,
                            timestamp);

                }

            }

            isUpdate = false;

            // Covers a stop requested while this frame was being processed.
            if (isStop) {
                stopThread();
            }

        } catch (Exception ex) {
            isUpdate = false;
            Log.e(TAG, "Exception on the OpenGL thread", ex);
        }

    }

    /**
     * This returns true when available memory is below 85 percent of total.
     */
    boolean checkMemoryUsage() {
        Context context = MaxstAR.getApplicationContext();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // For example, 1.5 GB free of 4 GB gives 37.5, so the method returns true.
        double availablePercent = (double) mi.availMem / mi.totalMem * 100;

        if (availablePercent < 85) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the column-major pose: the translation is at indices 12 to 14 and the z axis at 8 to
     * 10. Every path returns false; the call's effect is on savedPositions. Once the recorded path
     * exceeds 2 metres, the history is cleared when the z axis is between 30 and 120 degrees from
     * world up.
     */
    boolean updateTrigger(float[] currentPose, TrackingState state) {
        if (state != TrackingState.TRACKING) {
            return false;
        }

        Vector3f currentPosition = new Vector3f(currentPose[12], currentPose[13], currentPose[14]);
        if (savedPositions.size() > 0) {
            if (getDistance(savedPositions.lastElement(), currentPosition) > 0.1) {
                savedPositions.add(currentPosition);
            }
        } else {
            savedPositions.add(currentPosition);
        }

        float totalDist = getAllDistance(savedPositions);

        if (totalDist > 2) {

            Vector3f vecZ = new Vector3f(currentPose[8], currentPose[9], currentPose[10]);
            Vector3f worldDir = new Vector3f(0, 1, 0);

            // For example, z axis (0,0,1) gives dot 0, an acos of 90 degrees and a clear. Z axis
            // (0,1,0) gives 0 degrees and keeps the history.
            double rad = Math.acos(vecZ.dotProduct(worldDir));
            double deg = (180.0 * rad / Math.PI);

            Log.i(TAG, "" + deg);
            if (deg < 120 && deg > 30) {
                savedPositions.clear();

            }
        }

        return false;
    }

    /**
     * Euclidean distance. For example, (0,0,0) and (0.3,0.4,0) give 0.5.
     */
    float getDistance(Vector3f savePos, Vector3f currentPos) {

        float x_d = savePos.x() - currentPos.x();
        float y_d = savePos.y() - currentPos.y();
        float z_d = savePos.z() - currentPos.z();

        return (float) Math.sqrt(x_d * x_d + y_d * y_d + z_d * z_d);
    }

    /**
     * Sums consecutive gaps in list order, so it returns 0 for zero or one position.
     */
    float getAllDistance(Vector<Vector3f> savedPositions) {
        float allDistance = 0;
        for (int i = 1; i < savedPositions.size(); i++) {
            allDistance += getDistance(savedPositions.get(i - 1), savedPositions.get(i));
        }
        return allDistance;
    }

    int getWidth() {
        return cameraSize.width;
    }

    int getHeight() {
        return cameraSize.height;
    }

    /**
     * Returns a zero matrix when there is no session or no plane matches. Otherwise it returns the
     * centre pose of the first plane in iteration order that is tracking or has been subsumed.
     */
    float[] getPlaneMatrix() {
        float[] matrix = new float[16];
        if (session != null) {
            Collection<Plane> planeList = session.getAllTrackables(Plane.class);
            Iterator<Plane> it = planeList.iterator();
            while (it.hasNext()) {
                Plane plane = it.next();
                if (plane.getTrackingState() == TrackingState.TRACKING
                        || plane.getSubsumedBy() != null) {
                    Pose planePose = plane.getCenterPose();
                    planePose.toMatrix(matrix, 0);
                    break;
                }
            }
        }

        return matrix;
    }

    void getPointCloud(Frame frame) {

    }

    /**
     * The fields change only when the cloud holds points. An empty cloud leaves the previous
     * arrays in place, and exceptions are only logged.
     */
    void getInterPointCloud(Frame frame) {
        if (session == null) {
            return;
        }

        try (PointCloud pointCloud = frame.acquirePointCloud()) {
            // Process the points in the point cloud
            FloatBuffer pointCloudPoseBuffer = pointCloud.getPoints();
            int numpoints = pointCloudPoseBuffer.remaining() / 3;

            if (numpoints > 0) {
                pointClouds = new float[pointCloudPoseBuffer.limit()];
                pointCloudPoseBuffer.get(pointClouds);
                IntBuffer pointCloudIdsBuffer = pointCloud.getIds();
                pointCloudIds = new int[pointCloudIdsBuffer.limit()];
                pointCloudIdsBuffer.get(pointCloudIds);
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception on the OpenGL thread", e);
        }
    }

    /**
     * Only an installed and supported ARCore gives true. Every other availability result gives
     * false.
     */
    boolean isFusionSupported() {
        Context context = MaxstAR.getApplicationContext();
        if (ArCoreApk.getInstance().checkAvailability(context)
                == ArCoreApk.Availability.SUPPORTED_INSTALLED) {

            return true;
        }

        return false;
    }

    /**
     * Returns 1 only when the last processed frame was tracked and a plane has been seen since
     * start; otherwise -1.
     */
    int getFusionTrackingState() {
        if ((savedTracking_state == TrackingState.TRACKING) && isARFusionInitialized) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Returns the live field rather than a copy. Its values are set once per session, on the first
     * frame update processes.
     */
    float[] getFusionCameraIntrinsic() {

        return intrinsic;
    }

    /**
     * The order is: an exact match where texture and image both equal the preferred size; then the
     * last config whose image width equals the preferred width; then, if the narrowest width is
     * below the preferred one, the last config narrower than preferred; else the narrowest. Index
     * -1 stands for "no choice yet". For example, with preferred width 640 and widths {1920, 1280,
     * 640}, index 2 is chosen. It returns null for an empty array.
     */
    CameraConfig getCameraConfigResolutions(int preferredWidth, int PreferredHeight, CameraConfig[] configs) {
        if (configs.length == 0) {
            return null;
        }

        //excatly same resolution
        for (int i = 0; i < configs.length; i++) {
            int textureWidth = configs[i].getTextureSize().getWidth();
            int TextureHeight = configs[i].getTextureSize().getHeight();
            int imageWidth = configs[i].getImageSize().getWidth();
            int imageHeight = configs[i].getImageSize().getHeight();

            // An exact match also requires the texture size to equal the image size, not just the
            // preferred one.
            if (textureWidth == imageWidth && preferredWidth == textureWidth) {
                if (TextureHeight == imageHeight && PreferredHeight == TextureHeight) {
                    Log.i("Maxst", "" + PreferredHeight);
                    return configs[i];
                }
            }
        }

        //Select minimum width
        int minimum_idx = 0;
        int preferred_idx = -1;
        int min_width = configs[0].getImageSize().getWidth();

        for (int i = 0; i < configs.length; i++) {
            int imageWidth = configs[i].getImageSize().getWidth();
            if (imageWidth < min_width) {
                min_width = imageWidth;
                minimum_idx = i;
            }

            if (preferredWidth == imageWidth) {
                preferred_idx = i;
            }
        }

        // This fallback only runs when no width matched. It picks the last narrower config.
        if (preferred_idx == -1) {
            // For example, preferring 800 with widths {1920, 640, 480} gives a narrowest width of
            // 480. The last narrower config is index 2, even though 640 is closer.
            for (int i = 0; i < configs.length; i++) {
                int imageWidth = configs[i].getImageSize().getWidth();
                if (min_width < preferredWidth && imageWidth < preferredWidth) {
                    preferred_idx = i;
                }
            }
        }

        // Here no config matched the width and none is narrower, so the narrowest is the closest
        // from above. For example, preferring 640 with widths {1920, 1280} picks 1280.
        if (preferred_idx == -1 && min_width > preferredWidth) {
            return configs[minimum_idx];
        }

        return configs[preferred_idx];
    }

    /**
     * Back-projects a subsampled grid of depth pixels into camera-space points, each with its
     * confidence. The depth samples are millimetres, and the result holds
     * POSITION_FLOATS_PER_POINT floats per kept pixel.
     */
    public static FloatBuffer convertRawDepthImagesTo3dPointBuffer(
            Image depthImage, Image confidenceImage, CameraIntrinsics cameraTextureIntrinsics, int maxPoints) {
        final float MILLIMETERS_PER_METER = 1000.0f;

        // Java uses big endian so we must flip the depth and confidence bytes to get valid values.
        ShortBuffer depthShortBuffer =
                depthImage.getPlanes()[0].getBuffer().order(ByteOrder.nativeOrder()).asShortBuffer();
        ByteBuffer confidenceByteBuffer = confidenceImage.getPlanes()[0].getBuffer();
        confidenceByteBuffer.order(ByteOrder.nativeOrder());

        float[] cameraTextureIntrinsicsArray = new float[4];
        cameraTextureIntrinsicsArray[0] = cameraTextureIntrinsics.getFocalLength()[0];
        cameraTextureIntrinsicsArray[1] = cameraTextureIntrinsics.getFocalLength()[1];
        cameraTextureIntrinsicsArray[2] = cameraTextureIntrinsics.getPrincipalPoint()[0];
        cameraTextureIntrinsicsArray[3] = cameraTextureIntrinsics.getPrincipalPoint()[1];

        // Scale the camera intrinsics to the raw depth image resolution.
        float[] rawDepthCameraIntrinsic = new float[4];
        // For example, a focal length of 500 for a 640-wide image and a 160-wide depth image give
        // 125.
        rawDepthCameraIntrinsic[0] = cameraTextureIntrinsicsArray[0] * depthImage.getWidth() / cameraTextureIntrinsics.getImageDimensions()[0];
        rawDepthCameraIntrinsic[1] = cameraTextureIntrinsicsArray[1] * depthImage.getHeight() / cameraTextureIntrinsics.getImageDimensions()[1];

        rawDepthCameraIntrinsic[2] = cameraTextureIntrinsicsArray[2] * depthImage.getWidth() / cameraTextureIntrinsics.getImageDimensions()[0];
        rawDepthCameraIntrinsic[3] = cameraTextureIntrinsicsArray[3] * depthImage.getHeight() / cameraTextureIntrinsics.getImageDimensions()[1];

        // For example, a 160 by 120 depth image with maxPoints 4800 gives step 2, so the capacity
        // is 80 times 60 points of 4 floats.
        int step = calculateImageSubsamplingStep(depthImage.getWidth(), depthImage.getHeight(), maxPoints);
        FloatBuffer rawIntensityOutput = FloatBuffer.allocate(((depthImage.getWidth() + step - 1) / step)
                * ((depthImage.getHeight() + step - 1) / step) * POSITION_FLOATS_PER_POINT);

        for (int y = 0; y < depthImage.getHeight(); y += step) {
            for (int x = 0; x < depthImage.getWidth(); x += step) {
                // Treats the depth plane as rows of exactly width shorts.
                int index = y * depthImage.getWidth() + x;

                short depthMillimeters = depthShortBuffer.get(index);
                // Zero depth has no estimate. Such a pixel writes nothing, leaving capacity
                // unused.
                if (depthMillimeters == 0) {
                    continue;
                }

                float depthMeters = depthMillimeters / MILLIMETERS_PER_METER;

                // A pinhole back-projection. y is flipped and z is negated, so the camera looks
                // down minus z with y up. A pixel at the principal point maps to x and y of 0.
                float opointX = (x - rawDepthCameraIntrinsic[2]) * depthMeters / rawDepthCameraIntrinsic[0];
                float opointY = (rawDepthCameraIntrinsic[3] - y) * depthMeters / rawDepthCameraIntrinsic[1];
                float opointZ = -1.0f * depthMeters;

                rawIntensityOutput.put(opointX);
                rawIntensityOutput.put(opointY);
                rawIntensityOutput.put(opointZ);

                // Uses the confidence plane's own row and pixel strides, so padded rows are
                // indexed correctly.
                byte confidencePixelValue =
                        confidenceByteBuffer.get(y * confidenceImage.getPlanes()[0].getRowStride() + x * confidenceImage.getPlanes()[0].getPixelStride());

                // Convert between [0,255] and [0.0,1.0]
                float depthConfidence = (confidencePixelValue & 0xff) / 255.0f;

                rawIntensityOutput.put(depthConfidence);
            }
        }

        // Flip sets the limit to the floats written and the position back to 0, so the unwritten
        // slots of skipped pixels are not readable.
        rawIntensityOutput.flip();

        return rawIntensityOutput;

    }

    private static int calculateImageSubsamplingStep(int imageWidth, int imageHeight, int maxNumPoints) {
        // For example, 640 by 480 with 10000 points gives the square root of 30.72, which is 5.54,
        // rounded up to step 6.
        return (int) Math.ceil(Math.sqrt(((float) imageWidth * (float) imageHeight) / maxNumPoints));
    }

    /**
     * Allocates a new array on each call: width times height luma plus two quarter-size chroma
     * areas plus 100 spare bytes. For 640 by 480 that is 460900 bytes. The native routine uses
     * each plane's row and pixel strides to pack the image.
     */
    private static byte[] YUV_420_888toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        int uvSize = width * height / 4;

        byte[] nv21 = new byte[ySize + uvSize * 2 + 100];

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer(); // Y
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer(); // U
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer(); // V

        int uSize = image.getPlanes()[1].getBuffer().remaining();
        int vSize = image.getPlanes()[2].getBuffer().remaining();

        MaxstARJNI.CameraDevice_yuv420888tonv21(yBuffer, uBuffer, vBuffer, nv21, width, height, image.getPlanes()[0].getRowStride(), image.getPlanes()[0].getPixelStride(), image.getPlanes()[1].getRowStride(), image.getPlanes()[1].getPixelStride(), image.getPlanes()[2].getRowStride(), image.getPlanes()[2].getPixelStride(), uSize, vSize);

        return nv21;
    }
}
