/*
 * Downloads one URL into a file under /sdcard, named from a given base name plus the URL's
 * extension, and reports progress percentages, errors and the finished file to a listener. The
 * constructor starts the task at once, so creating an instance is the whole call. doInBackground
 * returns "" when the file is complete, either because it was already present at the right size or
 * because it was freshly written, and returns null otherwise. onPostExecute calls onFinished only
 * for a non-null result. A Content-Range header makes writing start at the stated offset instead
 * of at zero.
 */
package ir.norralor.adsdk;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

class FileDownloadTask extends AsyncTask<String, String, String> {

    private DownloadListener listener;
    private File outputFile;
    private long totalBytes;
    private final String baseName;

    /**
     * Any exception from execute is swallowed, so a task that fails to start gives the listener no
     * callback at all.
     */
    FileDownloadTask(String url, String name, DownloadListener listener) {
        this.listener = listener;
        this.baseName = name;
        try {
            this.execute(url);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... url) {
        InputStream input = null;
        RandomAccessFile out = null;
        HttpURLConnection connection = null;
        try {
            File mainDir = new File("/sdcard/");
            if (!mainDir.isDirectory()) mainDir.mkdirs();
            outputFile = new File(mainDir, baseName + extension(url[0]));
            URL addr = new URL(url[0]);
            connection = (HttpURLConnection) addr.openConnection();
            // Asking for identity encoding keeps the body uncompressed, so getContentLength
            // matches the number of bytes written to the file.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.connect();
            // Only status 416 ends the download here. Other non-2xx codes fall through to
            // getInputStream, which throws and lands in the IOException handler.
            if (connection.getResponseCode() / 100 != 2) {
                // Requested range not satisfiable
                if (connection.getResponseCode() == 416) {
                    connection.disconnect();
                    return null;
                }
            }
            input = connection.getInputStream();
            long start = 0;
            String contentRange = connection.getHeaderField("content-range");
            if (contentRange != null) {
                // The first number after the prefix becomes the write offset. For example,
                // "bytes=100-199/200" becomes "100-199/200", and splitting on "-" gives start 100.
                contentRange = contentRange.substring("bytes=".length());
                start = Long.valueOf(contentRange.split("-")[0]);
            }
            if (contentRange == null) {
                // Without a range, an existing file of exactly the reported length counts as done,
                // and nothing is downloaded.
                if (outputFile.exists()) {
                    if (connection.getContentLength() == outputFile.length()) {
                        input.close();
                        connection.disconnect();
                        return ""; //We have the file here
                    }
                    outputFile.delete(); // Size mismatch, discard the existing file
                }
            }
            // Expected size of the finished file is the bytes in this response plus the offset;
            // for example, 100 bytes starting at 100 gives 200.
            totalBytes = connection.getContentLength() + start;
            input = new BufferedInputStream(connection.getInputStream());
            out = new RandomAccessFile(outputFile, "rw");
            // Mode "rw" keeps the existing bytes, so seeking to start places the new part after
            // them.
            out.seek(start);

            byte data[] = new byte[4096];

            long downloaded = 0;
            int count;
            int progressCount = 0;
            while ((count = input.read(data)) != -1) {
                progressCount++;
                downloaded += count;
                if (progressCount > 20 || downloaded == totalBytes) {
                    progressCount = 0;
                }
                out.write(data, 0, count);
                // Reports the percentage of the whole file; for example, 50 of 200 bytes gives 25.
                // It is called on this background thread for every chunk, not through
                // publishProgress.
                listener.onProgress((int) (((downloaded + start) * 100) / totalBytes));
            }

            if (out != null) out.close();
            if (input != null) input.close();
            if (connection != null) connection.disconnect();
            // A file shorter or longer than expected is deleted, and the task reports no result.
            if (outputFile.length() == totalBytes)
                return "";
            outputFile.delete();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            // onError runs on the background thread. The task then returns null, so onFinished is
            // not called.
            listener.onError(e);
            try {
                if (out != null) out.close();
                if (input != null) input.close();
                if (connection != null) connection.disconnect();
            } catch (IOException ex) {
                ex.printStackTrace();
                listener.onError(ex);
            }
        }
        return null;
    }

    /** The extension of the URL's last path segment, with its dot; "" when it has none. */
    static String extension(String url) {
        // For example, "a/b.mp4" gives ".mp4", while "a.b/c" gives "", because only the text after
        // the last slash is examined.
        String name = url.substring(url.lastIndexOf('/') + 1);
        return name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null result means failure, a 416 response or a size mismatch; "" means outputFile is
        // complete.
        if (result != null)
            listener.onFinished(outputFile);
    }

    /**
     * onProgress and onError are called from the download thread, and onFinished from the main
     * thread.
     */
    public interface DownloadListener {
        void onFinished(File outputFile);

        void onProgress(int percent);

        void onError(Exception e);
    }

}
