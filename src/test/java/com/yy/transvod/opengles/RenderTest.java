/*
 * Checks how a player's video render follows its view. It covers the display, rotate and orientate
 * modes and the clear color set on the player, and the TextureView and SurfaceView callbacks that
 * size and window the render on its GL thread. It also covers the surface handed to the platform
 * player and the first-frame messages that follow a replaced view or a cleared render. Values are
 * read straight from OpenGLRender fields, and waitUntil steps the looper until the GL thread
 * catches up.
 */
package com.yy.transvod.opengles;

import static com.yy.transvod.yyplayer.BasePlayerConstant.*;
import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.yy.transvod.PlayerTestBase;
import com.yy.transvod.yyplayer.YYPlayerProtocol;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurface;

import java.util.concurrent.atomic.AtomicInteger;

public class RenderTest extends PlayerTestBase {
    /**
     * A TextureView with a texture already set, so it starts out available.
     */
    private static TextureView availableView(SurfaceTexture texture) {
        TextureView view = new TextureView(org.robolectric.RuntimeEnvironment.getApplication());
        view.setSurfaceTexture(texture);
        return view;
    }

    @Test
    public void modesAndClearColorReachTheRender() {
        // A player with no view, whose full-view setting is made before the next player's render
        // exists.
        YYPlayerProtocol withoutView = newPlayer(null);
        withoutView.setFullViewMode(true, true, true);
        OpenGLRender render = (OpenGLRender) newPlayer(new TextureView(context)).getVideoRender();
        // The next player's render must show the modes set on the view-less player: full view with
        // all three flags gives display 2, rotate 3 and orientate 1.
        assertArrayEquals(new int[] {2, 3, 1}, new int[] {render.mDisplayMode, render.mRotateMode, render.mOrientateMode});

        // Index 1 is the player that owns render.
        YYPlayerProtocol player = players.get(1);
        // false clears all three modes to 0.
        player.setFullViewMode(false);
        assertArrayEquals(new int[] {0, 0, 0}, new int[] {render.mDisplayMode, render.mRotateMode, render.mOrientateMode});
        // The two-flag form leaves orientate at 0.
        player.setFullViewMode(true, true);
        assertArrayEquals(new int[] {2, 3, 0}, new int[] {render.mDisplayMode, render.mRotateMode, render.mOrientateMode});
        player.setDisplayMode(5);
        player.setRotateMode(6);
        player.setOrientateMode(7);
        // The direct setters store their values exactly as given.
        assertArrayEquals(new int[] {5, 6, 7}, new int[] {render.mDisplayMode, render.mRotateMode, render.mOrientateMode});
        player.setClearColor(0.1f, 0.2f, 0.3f, 0.4f);
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 0.4f}, render.mClearColor, 0f);
    }

    @Test
    public void viewCallbacksReachTheGlThreadAndWindowsTheMediaPlayer() throws Exception {
        SurfaceTexture texture = new SurfaceTexture(0);
        TextureView view = availableView(texture);
        YYPlayerProtocol player = newPlayer(view);
        OpenGLRender render = (OpenGLRender) player.getVideoRender();
        // The EGL context must exist before the view callbacks can be handled.
        waitUntil(() -> render.mEglCore.available());
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        // The callbacks are called by hand, and each takes effect on the GL thread, hence the
        // waits after them.
        listener.onSurfaceTextureAvailable(texture, 320, 240);
        waitUntil(() -> render.mWindow != null && render.mWidth == 320 && render.mHeight == 240);
        listener.onSurfaceTextureSizeChanged(texture, 640, 360);
        waitUntil(() -> render.mWidth == 640 && render.mHeight == 360);
        listener.onSurfaceTextureUpdated(texture);
        // Each texture update counts as one frame.
        waitUntil(() -> render.mFrameCount == 1);
        listener.onSurfaceTextureDestroyed(texture);
        // Destroying the texture drops the window.
        waitUntil(() -> render.mWindow == null);

        SurfaceView surfaceView = new SurfaceView(context);
        OpenGLRender surfaceRender = (OpenGLRender) newPlayer(surfaceView).getVideoRender();
        // The SurfaceView's holder callbacks are called directly with a size of 640 by 480.
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(surfaceView.getHolder(), 0, 640, 480);
        }
        waitUntil(() -> surfaceRender.mWidth == 640 && surfaceRender.mHeight == 480);

        // Cleared so that the assert below sees only the surface set by this playback.
        TestMediaPlayer.surface = null;
        player.playUrl(serve("/a.mp4", 1000));
        waitFor(MSG_PLAYING);
        // The platform player draws into a surface built on the view's own texture.
        assertSame(texture, ((ShadowSurface) Shadow.extract(TestMediaPlayer.surface)).getSurfaceTexture());
        player.surfaceDestroyed();
        // surfaceDestroyed takes the surface away from the platform player, and surfaceCreated
        // gives one back.
        waitUntil(() -> TestMediaPlayer.surface == null);
        player.surfaceCreated();
        waitUntil(() -> TestMediaPlayer.surface != null);
    }

    @Test
    public void replacedViewsAndClearedRendersShowAFirstFrameAgain() throws Exception {
        // Media of 10 s, so playback is still running through every view swap.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media(10000));
        YYPlayerProtocol player = newPlayer(availableView(new SurfaceTexture(0)));
        player.playUrl(serve("/a.mp4", 1000));
        waitFor(MSG_PLAY_PLAYER_FIRST_VIDEO_FRAME);

        SurfaceTexture second = new SurfaceTexture(0);
        TextureView secondView = availableView(second);
        OpenGLRender render = (OpenGLRender) player.getVideoRender();
        player.replaceView(context, secondView);
        // Swapping to another TextureView keeps the same render object and rebinds it to the new
        // view.
        assertSame(render, player.getVideoRender());
        assertSame(secondView, render.getView());
        // The new view shows a first frame again, and the platform player draws into its texture.
        waitUntil(() -> count(MSG_PLAY_PLAYER_FIRST_VIDEO_FRAME) == 2);
        assertSame(second, ((ShadowSurface) Shadow.extract(TestMediaPlayer.surface)).getSurfaceTexture());

        SurfaceView surfaceView = new SurfaceView(context);
        // A SurfaceView needs a different render type, so the render is replaced while playback
        // continues.
        player.replaceView(context, surfaceView);
        assertSame(surfaceView, ((OutputSurfaceView) player.getVideoRender()).getView());
        waitUntil(() -> count(MSG_PLAY_PLAYER_FIRST_VIDEO_FRAME) == 3);
        assertTrue(player.isPlaying());

        AtomicInteger firstFrames = new AtomicInteger();
        // The render callback receives a URL; clearRender must trigger exactly one first frame
        // through it.
        player.getVideoRender().setCallback(url -> firstFrames.incrementAndGet());
        player.clearRender();
        waitUntil(() -> firstFrames.get() == 1);
    }
}
