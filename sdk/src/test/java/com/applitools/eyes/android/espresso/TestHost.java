package com.applitools.eyes.android.espresso;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;

import androidx.test.core.app.ActivityScenario;

import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.logger.LogHandler;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * The app under test in the Robolectric host: an activity whose views each test builds in code.
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Launches the activity with the INTERNET permission the SDK asks for, and lays out its views.
     */
    public static ActivityScenario<Activity> launch(Consumer<Activity> content) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName(RuntimeEnvironment.getApplication(), Activity.class));
        ActivityScenario<Activity> scenario = ActivityScenario.launch(Activity.class);
        scenario.onActivity(content::accept);
        return scenario;
    }

    /**
     * A log handler that adds every message, verbose or not, to the list.
     */
    static LogHandler logInto(List<String> lines) {
        return new LogHandler() {
            @Override
            public void onMessage(boolean isVerbose, String message) {
                lines.add(message);
            }

            @Override
            public void close() {
            }

            @Override
            public boolean isOpen() {
                return true;
            }

            @Override
            public void open() {
            }
        };
    }

    /**
     * The server's session-results JSON of a closed test (startInfo, actualAppOutput[], ...).
     */
    static JsonNode sessionResults(TestResults results) throws IOException {
        URL url = new URL(results.getApiUrls().getSession() + "?AccessToken=" + results.getSecretToken());
        try (InputStream in = url.openStream()) {
            return new ObjectMapper().readTree(in);
        }
    }

    /**
     * The checkpoint image of a step, as the server keeps it.
     */
    static BufferedImage checkpoint(JsonNode sessionResults, int step) throws IOException {
        try (InputStream in = new URL(sessionResults.get("actualAppOutput").get(step).get("imageUrl").asText()).openStream()) {
            return ImageIO.read(in);
        }
    }
}
