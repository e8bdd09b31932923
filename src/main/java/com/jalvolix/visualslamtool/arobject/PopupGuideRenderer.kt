package com.jalvolix.visualslamtool.arobject

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.Surface
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Plays the guide video assets/<videoName>, looping, on a guide's GLSurfaceView: a MediaPlayer
 * decodes into a SurfaceTexture that is drawn over the whole surface. Playback begins when the
 * surface is created (each time the view resumes); videoStop pauses it and videoStart resumes it.
 * Before any surface exists both do nothing.
 */
class PopupGuideRenderer(private val context: Context, private val videoName: String?) : GLSurfaceView.Renderer {

    private val quad = ExternalTextureQuad()
    private var surfaceTexture: SurfaceTexture? = null
    private var mediaPlayer: MediaPlayer? = null
    private var textureId = 0

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        quad.init()
        textureId = quad.createTexture()
        val texture = SurfaceTexture(textureId)
        val player = MediaPlayer()
        context.assets.openFd(videoName!!).use { player.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        player.setSurface(Surface(texture))
        player.isLooping = true
        player.prepare()
        player.start()
        synchronized(this) {
            mediaPlayer?.release()
            surfaceTexture?.release()
            mediaPlayer = player
            surfaceTexture = texture
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        val texture = surfaceTexture ?: return
        texture.updateTexImage()
        quad.draw(textureId)
    }

    @Synchronized
    fun videoStart() {
        mediaPlayer?.start()
    }

    @Synchronized
    fun videoStop() {
        mediaPlayer?.let { if (it.isPlaying) it.pause() }
    }
}
