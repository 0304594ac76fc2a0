/*
 * Posts a map of string parameters as one JSON object to a server endpoint on a background thread
 * and passes the raw response text to a callback on the main thread. The caller runs the task with
 * the endpoint name as its only argument. doInBackground appends that name to a base address,
 * postJson sends the request and reads the whole body, and onPostExecute delivers the result.
 * Network and parsing failures are swallowed, so a failed call reaches onResult with an empty
 * string; onFailure fires only on cancellation.
 */
package ir.norralor.adsdk;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

class ApiRequestTask extends AsyncTask<String, Void, String> {

    /**
     * Written into every request body under the key "version" after the caller's parameters, so it
     * replaces any caller entry with that key.
     */
    private final String apiVersion = "3";

    private HashMap<String, String> params;
    private ApiCallback callback;

    /**
     * Keeps a reference to the caller's map, and postJson empties that map while building the
     * body, so each map serves one request.
     */
    ApiRequestTask(HashMap<String, String> params, ApiCallback callback) {
        this.params = params;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... methodName) {
        String answer = "";
        try {
            // The base address is the system property adsdk.server when it is set, and otherwise a
            // hex-encoded default decoded by hexToString. The endpoint name is appended with no
            // separator, so the base must end with a slash. Any exception leaves answer empty.
            answer = postJson(System.getProperty("adsdk.server", hexToString("68747470733a2f2f61642d73646b2e636f6d2f61646d696e2f66756e6374696f6e732f")) + methodName[0], params);
        } catch (Exception e) {
        }
        return answer;
    }

    /**
     * Runs on the main thread with whatever doInBackground returned, including the empty string
     * after a failure.
     */
    protected void onPostExecute(String answer) {
        super.onPostExecute(answer);
        if (callback != null)
            callback.onResult(answer);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Cancellation skips onPostExecute, so onFailure is the callback's only signal in that case.
     */
    @Override
    protected void onCancelled(String answer) {
        super.onCancelled(answer);
        if (callback != null)
            callback.onFailure();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (callback != null)
            callback.onFailure();
    }

    private String postJson(String url, HashMap<String, String> dataToSend) throws IOException {
        InputStream inputStream = null;
        HttpURLConnection httpcon = null;
        String answer = "";
        try {
            // Headers are set before the body stream is opened, because the connection rejects
            // header changes once it is connected.
            httpcon = (HttpURLConnection) (new URL(url).openConnection());
            httpcon.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
            httpcon.setRequestProperty("X-Parse-REST-API-Key", "YOUR_PARSE_REST_API_KEY");
            httpcon.setRequestProperty("Content-Type", "application/json");
            httpcon.setRequestMethod("POST");
            httpcon.setDoOutput(true);

            JSONObject holder = new JSONObject();
            Iterator<Map.Entry<String, String>> it = dataToSend.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                // Keys and values are stored as JSON strings. A null value throws
                // NullPointerException from toString, and the catch below turns that into an empty
                // answer.
                holder.put(pairs.getKey().toString(), pairs.getValue().toString());
                it.remove(); // avoids a ConcurrentModificationException
            }
            holder.put("version", apiVersion);
            OutputStreamWriter wr = new OutputStreamWriter(httpcon.getOutputStream());
            wr.write(holder.toString());
            wr.flush();

            // getOutputStream has already connected, so connect has no further effect.
            // getInputStream waits for the response and throws on an error status.
            httpcon.connect();
            inputStream = httpcon.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer sB = new StringBuffer();

            String line;
            // readLine drops line terminators, so the lines of a multi-line response are joined
            // with no separators.
            while ((line = reader.readLine()) != null) {
                sB.append(line);
            }
            answer = sB.toString();
            reader.close();
        } catch (Exception ignored) {
        } finally {
            // Runs even after a swallowed exception. A failure while closing here is the only
            // IOException postJson lets escape.
            if (inputStream != null) inputStream.close();
            if (httpcon != null) httpcon.disconnect();
        }
        return answer;
    }

    /**
     * Decodes two hex digits at a time into one char each; for example, "4142" gives "AB". A
     * trailing odd digit is ignored because the loop stops before length - 1, and a pair that is
     * not hex throws NumberFormatException.
     */
    public static String hexToString(String txtInHex) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < txtInHex.length() - 1; i += 2) {
            String hexByte = txtInHex.substring(i, i + 2);
            int decimal = Integer.parseInt(hexByte, 16);
            output.append((char) decimal);
        }
        return output.toString();
    }

    /**
     * Implemented by callers, and both methods are invoked on the main thread.
     */
    interface ApiCallback {
        void onResult(String answer);

        void onFailure();
    }

}
