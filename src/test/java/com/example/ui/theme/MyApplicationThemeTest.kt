package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyApplicationThemeTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun themeLaysOutTextInTheBundledFonts() {
        compose.setContent {
            MyApplicationTheme {
                Text("Hot leads", style = MaterialTheme.typography.headlineSmall)
                Text("03:42", fontFamily = IbmPlexMonoFamily)
            }
        }
        compose.onNodeWithText("Hot leads").assertIsDisplayed()
        compose.onNodeWithText("03:42").assertIsDisplayed()
    }
}
