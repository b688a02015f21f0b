/*
 * An activity that wraps its base context with the stored language and shows
 * LanguageSettingsScreen. A test uses it to check that choosing Russian recreates the screen with
 * Russian text. LanguageMode.wrap runs in attachBaseContext, so each newly created activity reads
 * its strings in the chosen language. After each test the stored choice goes back to system and
 * the JVM default locale is restored.
 */
package com.ixronex.oriko.ui.settings

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixronex.oriko.ui.theme.LanguageMode
import com.ixronex.oriko.ui.theme.OrikoTheme
import java.util.Locale
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Applies the stored language the way MainActivity does. */
class LanguageTestActivity : ComponentActivity() {
    /**
     * attachBaseContext runs before onCreate, so the resources used by setContent already come
     * from the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageMode.wrap(newBase, LanguageMode.current(newBase)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { OrikoTheme { LanguageSettingsScreen(onBack = {}) } }
    }
}

@RunWith(RobolectricTestRunner::class)
class LanguageSettingsScreenTest {
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule(LanguageTestActivity::class.java)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<LanguageTestActivity>()

    /**
     * Captured when the test instance is built, before the test can change the default.
     */
    private val originalLocale = Locale.getDefault()

    /** LanguageMode.wrap also sets the process-wide default locale, which outlives this test. */
    @After
    fun resetLanguage() {
        // Resets the stored choice so later tests start in the system language.
        LanguageMode.set(rule.activity.applicationContext, LanguageMode.SYSTEM)
        Locale.setDefault(originalLocale)
    }

    @Test
    fun switchingToRussianRecreatesInRussian() {
        rule.onNodeWithText("Language").assertExists()
        rule.onNodeWithText("Русский").performClick()
        // The wait covers the activity being recreated after the choice; the Russian title shows
        // the new activity uses the chosen language.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Язык").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Как в системе").assertExists()
    }
}
