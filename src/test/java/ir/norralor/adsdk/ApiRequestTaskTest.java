/*
 * Tests ApiRequestTask on its own against a throwaway JDK HTTP server. A call must post its params
 * plus version "3" as one JSON line to the base address followed by the method name, and a
 * cancelled task must end in onFailure.
 */
package ir.norralor.adsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTaskTest {
    /**
     * Every callback is appended here: answers as given, and failures as "failure".
     */
    private final List<String> calls = new ArrayList<>();
    private final ApiRequestTask.ApiCallback callback = new ApiRequestTask.ApiCallback() {
        @Override
        public void onResult(String answer) {
            calls.add(answer);
        }

        @Override
        public void onFailure() {
            calls.add("failure");
        }
    };

    @Test
    public void postsItsParamsAndVersion3AsJsonToTheMethodAndHandsOnTheAnswer() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers with the request path, a
        // space and the first line of the body, so one answer shows both where and what was
        // posted. An empty body would make nextLine throw.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] answer = (exchange.getRequestURI().getPath() + " " + new Scanner(exchange.getRequestBody()).nextLine())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        echo.start();
        // The task takes its base address from this property; the "/functions/" base checks that
        // the method name is appended to it.
        System.setProperty("adsdk.server", "http://127.0.0.1:" + echo.getAddress().getPort() + "/functions/");
        HashMap<String, String> params = new HashMap<>();
        params.put("device_id", "d1");

        // get() waits for the background part, and idling the main looper then delivers the
        // callback.
        new ApiRequestTask(params, callback).execute("click").get();
        shadowOf(getMainLooper()).idle();
        echo.stop(0);

        // Splits at the first space only, so any spaces inside the JSON body stay in answer[1].
        String[] answer = calls.get(0).split(" ", 2);
        assertEquals("/functions/click", answer[0]);
        JSONObject body = new JSONObject(answer[1]);
        assertEquals("d1", body.getString("device_id"));
        assertEquals("3", body.getString("version"));
    }

    @Test
    public void aCancelledCallFails() {
        // Cancelled without ever executing. Comparing as a set accepts "failure" reported more
        // than once but nothing else, and it fails if no callback came.
        new ApiRequestTask(new HashMap<String, String>(), callback).cancel(true);
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singleton("failure"), new java.util.HashSet<>(calls));
    }
}
