/*
 * Checks the page's playMedia bridge call under Robolectric. Music plays looping and quietly in a
 * static player that stop releases, failures show toasts, and other types open the video screen.
 * The player field is read by reflection because the tests must see it become null.
 */
package beltero

import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.ViewGroup
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import sky.project.earth.MainActivity
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MediaTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * SuperWebActivity keeps its MediaPlayer in a static field named player; null means nothing is
     * playing.
     */
    private fun player() = ReflectionHelpers.getStaticField<MediaPlayer?>(SuperWebActivity::class.java, "player")

    /**
     * Builds the JSON that the page sends. Leaving out a key, as failingSourceAndBadJsonToast
     * does, is the parse-failure case.
     */
    private fun media(type: String, name: String, operate: String) =
            "{\"type\":\"$type\",\"mediaName\":\"$name\",\"operate\":\"$operate\"}"

    @Test
    fun musicPlaysLoopingQuietlyAndStops() {
        val song = "https://portal.example/song.mp3"
        // ShadowMediaPlayer needs every source registered, so the song gets a duration of 5000 ms
        // and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), ShadowMediaPlayer.MediaInfo(5000, 0))
        val web = webScreen().setup().get()
        bridge(web).playMedia(media("music", song, "play"))

        // The screen routes the hardware volume keys to the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, web.volumeControlStream)
        val shadow = shadowOf(player()!!)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.state)
        assertTrue(player()!!.isLooping)
        // Music plays at one tenth of full volume; the delta of 0 demands that exact value.
        assertEquals(0.1f, shadow.leftVolume, 0f)

        bridge(web).playMedia(media("music", song, "stop"))
        assertNull(player())
        // The END state shows that stop released the player rather than only stopping it.
        assertEquals(ShadowMediaPlayer.State.END, shadow.state)
    }

    @Test
    fun failingSourceAndBadJsonToast() {
        val bad = "/missing.mp3"
        // addException makes setDataSource throw for this path, which leads to the play-failure
        // toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), IOException("unreadable"))
        val web = webScreen().setup().get()
        bridge(web).playMedia(media("music", bad, "play"))
        assertEquals("播放音乐失败！", ShadowToast.getTextOfLatestToast())
        assertNull(player())

        // JSON without an operate key counts as unparseable and leaves no player behind.
        bridge(web).playMedia("{\"type\":\"music\",\"mediaName\":\"$bad\"}")
        assertEquals("数据解析失败", ShadowToast.getTextOfLatestToast())
        assertNull(player())
    }

    @Test
    fun otherTypeOpensVideoScreen() {
        val web = webScreen().setup().get()
        bridge(web).playMedia(media("video", "clip.mp4", "play"))
        val started = shadowOf(web).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, started.component!!.className)

        val video = Robolectric.buildActivity(VideoActivity::class.java, started).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.requestedOrientation)
        assertTrue(video.window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS != 0)
        // One child under android.R.id.content shows that the screen set its layout.
        assertEquals(1, video.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
    }

    @Test
    fun mainActivityShowsItsLayout() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        assertEquals(1, main.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
    }
}
