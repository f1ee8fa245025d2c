package com.meltanex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.meltanex.app.testing.launchToLogin
import com.meltanex.app.testing.registerInApp
import com.meltanex.app.testing.startStubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run: MainActivity under Robolectric, its host here, against the stand-in server
 * (started in-process unless meltanex.websocket.url names a running one). It registers a new
 * account with the seed's invite code and saves what it shows to target/screenshots/.
 * Not a test (surefire runs it only by name): `mvn -B test -Dtest=AppRun`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val server = if (System.getProperty("meltanex.websocket.url").isNullOrBlank()) startStubServer() else null
        val scenario = compose.launchToLogin()
        screenshot(scenario, "login")
        compose.registerInApp("goose" + System.currentTimeMillis() % 100_000, inviteCode = System.getProperty("meltanex.invite", "GOOSE2024"))
        compose.waitForIdle()
        screenshot(scenario, "chats")
        server?.close()
    }

    private fun screenshot(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }
    }
}
