/*
 * Runs the signature flow end to end. The page asks ActivateSignaturePlugin for a signature with
 * four caret-separated fields, and the plugin starts an activity for result. The test builds
 * CaptureSignatureActivity from that intent, draws on its pad with synthetic touches, types a name
 * and presses done, discard or take photo. handBack then delivers the activity's result to Main as
 * Android would and returns what the page received. open must run before draw, name or handBack,
 * because they use the activity and intent it stores.
 */
package org.jalvarex.gobizmo.AP0000001204;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renvovia.plugins.signature.CaptureSignatureActivity;
import com.renvovia.plugins.signature.Signature_gesture;
import org.apache.cordova.PageBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** ActivateSignaturePlugin through Cordova's bridge, and the activity it starts. */
@RunWith(RobolectricTestRunner.class)
public class SignatureCaptureTest {

    private Main main;
    private PageBridge page;
    /**
     * The intent the plugin started, kept so handBack can answer that same request.
     */
    private Intent started;
    private CaptureSignatureActivity sign;

    @Before
    public void start() {
        main = MainTest.launch(MainTest.IMEI);
        page = new PageBridge(main);
    }

    /** Asks for a signature and opens the activity that the plugin's intent resolves to. */
    private String open(String fields) {
        // The fields travel as one JSON string argument; the tests expect an empty immediate
        // answer, with the signature arriving later through handBack.
        String answer = page.exec("ActivateSignaturePlugin", "Signature", "[\"" + fields + "\"]");
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Resolving through the package manager proves the manifest maps the intent to this
        // activity, not just that the intent names it.
        assertEquals(CaptureSignatureActivity.class.getName(),
                main.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        // Built from a copy of the plugin's intent, so the activity reads the extras the plugin
        // set.
        sign = Robolectric.buildActivity(CaptureSignatureActivity.class, new Intent(started)).setup().get();
        return answer;
    }

    private void draw() {
        // The drawing view is the first child of gestures_overlay.
        View pad = ((ViewGroup) sign.findViewById(R.id.gestures_overlay)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (20,20), ten moves 10 ms apart stepping by (20,8) to (220,100), then
        // up there at 120 ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 20, 20 + i * 8, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 220, 100, 0));
        // Without a drawing, done refuses with "Signature not yet captured."
        assertTrue(((Signature_gesture) pad).isDrawn());
    }

    private EditText name() {
        return (EditText) sign.findViewById(R.id.name);
    }

    /** Hands the activity's result back to Main, as Android does, and gives what the page got. */
    private String handBack() throws InterruptedException {
        // The activity must already have set its result and called finish.
        assertTrue(sign.isFinishing());
        // Passes the started intent back so Main can match the result to the plugin's request.
        shadowOf(main).receiveResult(started, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        return page.await();
    }

    @Test
    public void aDrawnSignatureWithANameReachesThePage() throws Exception {
        // Spaces around the carets do not reach the description, which uses the trimmed first
        // field.
        assertEquals("", open("Visit ^ SAN 12 ^ P1 2026 ^ Colombo"));
        draw();
        name().setText("Nimal Perera");
        sign.findViewById(R.id.done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        Intent result = shadowOf(sign).getResultIntent();
        // ENCODED_SIGN is Base64 of an encoded image that BitmapFactory can read back.
        byte[] jpeg = Base64.decode(result.getStringExtra("ENCODED_SIGN"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View capture = sign.findViewById(R.id.capture);
        assertEquals(capture.getWidth(), image.getWidth());
        // The image adds 120 rows to the capture view's height, so a 480 by 300 view gives a 480
        // by 420 image.
        assertEquals(capture.getHeight() + 120, image.getHeight());
        // The description joins the first field and the typed name with a colon and a space.
        assertEquals("Visit: Nimal Perera", result.getStringExtra("description"));

        String answer = handBack();
        // The answer has a prefix before the JSON object, so parsing starts at the first brace.
        JSONObject page = new JSONObject(answer.substring(answer.indexOf('{')));
        assertEquals(result.getStringExtra("ENCODED_SIGN"), page.getString("encodedImage"));
        assertEquals("Visit: Nimal Perera", page.getString("description"));
    }

    @Test
    public void doneNeedsANameAndASignatureAndTheNameIsFiltered() {
        open("Visit^SAN^P1^Colombo");
        sign.findViewById(R.id.done).performClick();
        // Done checks the name first, then the drawing; neither refusal finishes the activity.
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
        name().setText("Nimal");
        sign.findViewById(R.id.done).performClick();
        assertEquals("Signature not yet captured.", ShadowToast.getTextOfLatestToast());
        assertFalse(sign.isFinishing());

        // Text containing a digit is rejected whole, leaving the field empty rather than keeping
        // Nimal.
        name().setText("Nimal2");
        assertEquals("", name().getText().toString());
        name().setText("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz");
        // The name is capped so that screen, colon, space and name fit in 50 characters: with
        // Visit that leaves 50 - 7 = 43.
        assertEquals(50 - ("Visit".length() + 2), name().getText().length());
    }

    @Test
    public void discardAnswersThatNoSignatureWasCaptured() throws Exception {
        open("Visit^SAN^P1^Colombo");
        sign.findViewById(R.id.discard).performClick();
        // Discard sends a refusal instead of an image, and the page's message ends with its text.
        assertTrue(handBack().endsWith("sUnable to capture signature"));
    }

    @Test
    public void aPhotoStandsForTheDrawingAndACancelledCameraGoesBackToDrawing() {
        open("Visit^SAN^P1^Colombo");
        name().setText("Nimal");
        sign.findViewById(R.id.take_photo).performClick();
        IntentForResult camera = shadowOf(sign).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A cancelled camera shows the drawing pad again and keeps the typed name.
        shadowOf(sign).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, sign.findViewById(R.id.gestures_overlay).getVisibility());
        assertEquals("Nimal", name().getText().toString());

        sign.findViewById(R.id.take_photo).performClick();
        camera = shadowOf(sign).getNextStartedActivityForResult();
        // The camera result carries a small bitmap in the data extra, as ACTION_IMAGE_CAPTURE does
        // when no output uri is given.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(sign).receiveResult(camera.intent, Activity.RESULT_OK, photo);
        // Runs main-looper work posted within 100 ms, so the photo is in place before done is
        // pressed.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // With a photo no drawing is needed, and done accepts.
        sign.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
    }

    @Test
    public void theFourFieldsAreTrimmedAndFewerThanFourGoOutEmpty() {
        open(" Visit ^ SAN 12 ^ P1 ^Colombo");
        // Each field is trimmed of surrounding spaces and goes out as its own extra.
        assertEquals("Visit", started.getStringExtra("screen"));
        assertEquals("SAN 12", started.getStringExtra("sanFsoText"));
        assertEquals("P1", started.getStringExtra("perIdDateText"));
        assertEquals("Colombo", started.getStringExtra("locationText"));
        // With only three fields, screen and locationText both go out empty, so a short list is
        // not assigned by position.
        open("Visit^SAN^P1");
        assertEquals("", started.getStringExtra("screen"));
        assertEquals("", started.getStringExtra("locationText"));
    }
}
