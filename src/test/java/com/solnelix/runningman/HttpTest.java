/*
 * Exercises the app's HTTP layer end to end against DeliveryServer. A login post yields a token,
 * and an authenticated get reads the user. A random 50,000-byte file goes up as a multipart upload
 * with progress reporting. Downloads come back either synchronously or, when the session carries a
 * Callback, through that callback with a null return. The upload helper fills the shared file
 * array from a fixed seed and checks the server's copy by hash, so every later comparison uses the
 * same bytes. Progress and Answer keep what callbacks receive in volatile fields, so the test
 * thread sees writes made elsewhere.
 */
package com.solnelix.runningman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solnelix.runningman.service.http.HttpUtil;
import com.solnelix.runningman.service.http.Method;
import com.solnelix.runningman.service.http.Request;
import com.solnelix.runningman.service.http.callback.Callback;
import com.solnelix.runningman.service.http.callback.FileProgressCallback;
import com.solnelix.runningman.service.http.file.UploadData;
import com.solnelix.runningman.service.http.session.Session;
import com.solnelix.runningman.service.http.session.SessionImpl;
import com.squareup.okhttp.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import server.DeliveryServer;

/** service/http against the server stand-in: forms, multipart upload, download, cancel. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest extends AppHarness {
    /**
     * Shared by upload and the assertions: its length is the total that progress and download
     * checks compare with, and upload overwrites its contents before each use.
     */
    private final byte[] file = new byte[50000];

    @Test
    public void formsUploadAndDownloadWithProgress() throws Exception {
        Session session = new SessionImpl(DeliveryServer.BASE);
        // The answer's result.token is what authorizes the user/info call and the upload below.
        String token = session.post("user/login", new JSONObject().put("mobile", "13800000004").put("passwd", "123456"))
                .getJSONObject("result").getString("token");
        assertEquals("张伟", session.get("user/info", new JSONObject().put("token", token))
                .getJSONObject("result").getJSONObject("user").getString("name"));

        Progress up = new Progress();
        String url = upload(session, token, up);
        // getTotal reports the whole file once upload returns, but the test does not assert the
        // last onProgress value directly; it polls on the next line until that value reaches the
        // full length.
        assertEquals(file.length, up.getTotal());
        idleUntil(() -> up.shown == file.length);

        Progress down = new Progress();
        // With no Callback on the session, download returns the finished Response, and onBytes has
        // already received the whole body in order.
        Response response = HttpUtil.download(session, url, down);
        assertEquals(200, response.code());
        assertArrayEquals(file, down.bytes.toByteArray());

        Answer answer = new Answer();
        Progress later = new Progress();
        // A session built with a Callback makes download return null at once; the response then
        // arrives in Answer.inBackground and the bytes in later, so the test waits for both.
        assertNull(HttpUtil.download(new SessionImpl(DeliveryServer.BASE, answer), url, later));
        idleUntil(() -> answer.response != null && later.shown == file.length);
        assertArrayEquals(file, later.bytes.toByteArray());
    }

    @Test
    public void cancelStopsCalls() throws Exception {
        Answer answer = new Answer();
        synchronized (server) {
            // The server answers nothing while its lock is held: the call is still open when cancelled.
            HttpUtil.send(new Request(Method.GET, null, DeliveryServer.BASE + "/version/check", null, 30000, answer, "check"));
            HttpUtil.cancel("check");
        }
        // A cancelled call ends in doFailure, and the response field stays null.
        idleUntil(() -> answer.failure != null);
        assertNull(answer.response);

        // A download cancelled from its progress callback stops after the first chunk.
        Session session = new SessionImpl(DeliveryServer.BASE);
        String token = session.post("user/login", new JSONObject().put("mobile", "13800000004").put("passwd", "123456"))
                .getJSONObject("result").getString("token");
        String url = upload(session, token, null);
        Answer cancelled = new Answer();
        Progress stop = new Progress() {
            @Override
            public void onBytes(byte[] bytes) {
                super.onBytes(bytes);
                // setCancelled comes from FileProgressCallback; the assertions below only need the
                // Answer to get a failure and the received total to stay under file.length.
                setCancelled(true);
            }
        };
        HttpUtil.download(new SessionImpl(DeliveryServer.BASE, cancelled), url, stop);
        idleUntil(() -> cancelled.failure != null);
        assertNull(cancelled.response);
        assertTrue(stop.getTotal() < file.length);
    }

    /** Uploads the test file as multipart (SessionImpl.upload) and returns the URL it is served at. */
    private String upload(Session session, String token, FileProgressCallback progress) throws Exception {
        // Seed 7 makes the content repeatable, and both tests call this, so file holds the same
        // bytes before any comparison.
        new Random(7).nextBytes(file);
        JSONObject params = new JSONObject().put("token", token)
                .put("file", new UploadData(new ByteArrayInputStream(file), "receipt.bin", progress));
        JSONObject result = session.upload("files/upload", params).getJSONObject("result");
        // server.file looks up stored bytes by the hash in the answer, which shows the multipart
        // body arrived unchanged.
        assertArrayEquals(file, server.file(result.getString("hash")));
        return result.getString("url");
    }

    /**
     * Collects downloaded chunks in arrival order and keeps the latest running total; getTotal,
     * inherited from FileProgressCallback, is the count the tests read for both directions.
     */
    private static class Progress extends FileProgressCallback {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Volatile because the test thread polls it while another thread writes it.
         */
        volatile int shown;

        @Override
        public void onBytes(byte[] chunk) {
            bytes.write(chunk, 0, chunk.length);
        }

        @Override
        public void onProgress(int currentTotal) {
            shown = currentTotal;
        }
    }

    /**
     * Records the outcome of an asynchronous call; the tests expect one field set and check that
     * the other stays null.
     */
    private static class Answer implements Callback {
        volatile Exception failure;
        volatile Response response;

        @Override
        public void doFailure(Exception e) {
            failure = e;
        }

        @Override
        public void inBackground(Response response) {
            this.response = response;
        }
    }
}
