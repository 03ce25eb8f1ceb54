/*
 * Robolectric test of binding the app to a server by scanning a QR code. It starts on the
 * bind-method screen and taps the QR option. It then launches the scan screen from the captured
 * intent and feeds it a made-up camera frame whose QR code holds JSON with the StandInServer's LAN
 * and WAN addresses. The scan result is passed back to the first screen by hand, and the test
 * checks that a client comes up and the configured port matches. setUp gives Robolectric a camera
 * before any screen asks for one, and tearDown stops the server each test started.
 */
package com.yx.flybox.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanQrcodeActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        // Registers a back-facing camera at index 0, rotated 90 degrees, with Robolectric's camera
        // shadow so the scan screen finds a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aScannedServerCodeBindsTheApp() throws Exception {
        BindServiceSelectActivity select = AppDriver.launch(BindServiceSelectActivity.class);
        select.findViewById(R.id.bindservice_select_rqcode).performClick();
        Intent request = shadowOf(select).getNextStartedActivityForResult().intent;
        // Launching the captured intent itself keeps whatever extras the select screen put on its
        // scan request.
        final ScanQrcodeActivity scan = (ScanQrcodeActivity) AppDriver.launch(request);

        String code = "{\"server_lan\":\"" + StandInServer.HOST + ":" + server.getPort()
                + "\",\"server_wan\":\"localhost:" + server.getPort() + "\"}";
        // decodeFrame is called directly in place of a camera preview callback, and the width and
        // height passed here must be the ones the frame was built with (480 by 640).
        scan.decodeFrame(nv21(code, 480, 640), 480, 640);
        // Decoding and finishing may happen off the test thread, so the test polls for up to 10 s
        // until the scan screen is finishing.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return scan.isFinishing();
            }
        });
        ShadowActivity scanned = shadowOf(scan);
        assertEquals(Activity.RESULT_OK, scanned.getResultCode());
        assertEquals(code, scanned.getResultIntent().getStringExtra("EXTRA_RESULT"));

        // Hands the scan result to the select screen under the same request intent, as the system
        // would on return from startActivityForResult.
        shadowOf(select).receiveResult(request, scanned.getResultCode(), scanned.getResultIntent());
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return FlyBoxApplication.getFlyBoxApp().getClent() != null;
            }
        });
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertTrue(select.isFinishing());
        // The port taken from the scanned code ends up in the requester config, which shows the
        // address in the code was used.
        assertEquals(String.valueOf(server.getPort()), AbstractRequester.getConfig().port);
        assertNotNull(FlyBoxApplication.getFlyBoxApp().getConfig());
    }

    /** A camera preview frame (NV21) showing the QR code of text in its middle. */
    private static byte[] nv21(String text, int width, int height) throws Exception {
        // Renders the text as a 300 by 300 pixel matrix, quiet zone included, with UTF-8 so
        // non-ASCII text would encode too.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 is a full-size luminance plane followed by interleaved chroma at quarter
        // resolution, half as many bytes again: 480 by 640 gives 307200 plus 153600, or 460800
        // bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 0xC8); // light grey luminance
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80); // no colour
        // Centres the code: with a 300-pixel matrix, left = (480 - 300) / 2 = 90 and top = (640 -
        // 300) / 2 = 170.
        int left = (width - qr.getWidth()) / 2, top = (height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // Only the luminance plane is written, row-major. Each set module becomes a
                    // dark pixel against the grey background.
                    frame[(top + y) * width + left + x] = 0x10;
                }
            }
        }
        return frame;
    }
}
