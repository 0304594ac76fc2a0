/*
 * Tests FileDownloadTask against the AdServer and a partial-content server. The file must land on
 * /sdcard under the given name plus the URL's extension, with progress reaching 100. An existing
 * file of full size is kept, a 404 is reported as an error, and a partial file is completed from a
 * Content-Range reply.
 */
package ir.norralor.adsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class FileDownloadTaskTest extends BackEndTest {

    /**
     * Keeps only the latest value of each callback, so percent holds the final progress.
     */
    static final class Listener implements FileDownloadTask.DownloadListener {
        File finished;
        int percent;
        Exception error;

        @Override
        public void onFinished(File file) {
            finished = file;
        }

        @Override
        public void onProgress(int percent) {
            this.percent = percent;
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }
    }

    private Listener download(String url) {
        Listener listener = new Listener();
        // There is no execute call, so the constructor alone must start the download. Idling the
        // main looper then completes it, with the AsyncTask executor that BackEndTest made
        // synchronous.
        new FileDownloadTask(url, "adsdktest", listener);
        shadowOf(getMainLooper()).idle();
        assertNull(listener.error);
        assertEquals(SAVED_APK, listener.finished);
        return listener;
    }

    @Test
    public void savesToSdcardUnderTheNameWithTheUrlsExtensionReportingProgress() throws IOException {
        assertEquals(100, download(server.address() + "files/adsdktest.apk").percent);
        assertArrayEquals(APK, Files.readAllBytes(SAVED_APK.toPath()));
    }

    @Test
    public void keepsAnExistingFileOfTheRightSize() throws IOException {
        // Zeros of APK's length: a new download would replace them with APK, so keeping them shows
        // the download was skipped for a file of the right size.
        byte[] existing = new byte[APK.length];
        Files.write(SAVED_APK.toPath(), existing);
        download(server.address() + "files/adsdktest.apk");
        assertArrayEquals(existing, Files.readAllBytes(SAVED_APK.toPath()));
    }

    @Test
    public void aFailedDownloadIsAnErrorAndNotFinished() {
        Listener listener = new Listener();
        // missing.apk is not in the server's folder, so the server answers 404 with no body.
        new FileDownloadTask(server.address() + "files/missing.apk", "adsdktest", listener);
        shadowOf(getMainLooper()).idle();
        assertNotNull(listener.error);
        assertNull(listener.finished);
    }

    @Test
    public void resumesFromAContentRange() throws IOException {
        // 20000 of the 50000 bytes are on disk and the server sends only bytes 20000 to 49999 with
        // status 206, so the file can match APK only if the task appends them.
        int start = 20000;
        Files.write(SAVED_APK.toPath(), Arrays.copyOf(APK, start));
        HttpServer rest = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Always answers with the tail, whatever Range header the request carries.
        rest.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (APK.length - 1) + "/" + APK.length);
            exchange.sendResponseHeaders(206, APK.length - start);
            exchange.getResponseBody().write(APK, start, APK.length - start);
            exchange.close();
        });
        rest.start();
        download("http://127.0.0.1:" + rest.getAddress().getPort() + "/adsdktest.apk");
        rest.stop(0);
        assertArrayEquals(APK, Files.readAllBytes(SAVED_APK.toPath()));
    }
}
