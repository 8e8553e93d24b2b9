/*
 * Tests for the manual camera screen that check it shows the options the host set on the
 * controller. Each test sets options, and sometimes the device's flash feature through the
 * package-manager shadow, before it builds the screen, because the assertions check what the built
 * screen holds. Views are found by their text or type under the window's decor view through
 * TestHost. The tests then check their margins, layout rules, visibility, background colours and
 * drawables.
 */
package com.norrilin.mobilesdk.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.zcardcapture.ViewBracketsView;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Job 8: the options the host sets on the controller, as the manual camera screen shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenOptionsTest {
	private NorrilinAndroidMobileSDKController controller;

	@Before
	public void setUp() throws Exception {
		// Each test starts from a new controller from TestHost, so no option set by one test
		// carries into the next.
		controller = TestHost.newController();
	}

	/**
	 * Builds the activity and runs Robolectric's setup (create, start, resume, visible), with card
	 * type 0 and the given flashlight flag. The gray drawable is the one the torch button later
	 * shows, as the last test checks.
	 */
	private CameraCardDetectManual open(boolean flashlight) {
		return Robolectric.buildActivity(CameraCardDetectManual.class,
				TestHost.captureIntent(CameraCardDetectManual.class, 0, false, flashlight,
						new ColorDrawable(Color.YELLOW), new ColorDrawable(Color.GRAY))).setup().get();
	}

	@Test
	public void watermarkAndDefaultPromptsWithoutTorchOnADeviceWithoutFlash() {
		// The four numbers come back as the left, top, right and bottom margins, in that order, on
		// a watermark pinned to the parent's bottom.
		controller.setWatermarkText("Scanned by Host", 5, 6, 7, 8);
		// Torch margins are set and open(true) asks for the flashlight, but the device reports no
		// flash, so no ImageButton may appear.
		controller.setFlashlight(1, 2, 3, 4);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		CameraCardDetectManual screen = open(true);

		TextView watermark = TestHost.textView(screen, "Scanned by Host");
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) watermark.getLayoutParams();
		assertEquals(5, params.leftMargin);
		assertEquals(6, params.topMargin);
		assertEquals(7, params.rightMargin);
		assertEquals(8, params.bottomMargin);
		assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));

		// With no host descriptors the built-in prompts are used: the initial one is visible and
		// the final one waits invisible.
		assertEquals(View.VISIBLE, TestHost.textView(screen, "TAP TO FOCUS").getVisibility());
		assertEquals(View.INVISIBLE, TestHost.textView(screen, "HOLD STEADY").getVisibility());
		assertEquals(1, TestHost.viewsOf(screen.getWindow().getDecorView(), ViewBracketsView.class).size());
		assertTrue(TestHost.viewsOf(screen.getWindow().getDecorView(), ImageButton.class).isEmpty());
	}

	@Test
	public void hostTextAndColourReplaceThePrompts() {
		// The last number is the alpha and the first three are red, green and blue, so (10, 20,
		// 30, 200) gives the background Color.argb(200, 10, 20, 30).
		controller.setInitialMessageDescriptor("Fit the card", 10, 20, 30, 200);
		controller.setFinalMessageDescriptor("Keep still", 40, 50, 60, 255);
		CameraCardDetectManual screen = open(false);

		TextView initial = TestHost.textView(screen, "Fit the card");
		assertEquals(Color.argb(200, 10, 20, 30), ((ColorDrawable) initial.getBackground()).getColor());
		TextView fin = TestHost.textView(screen, "Keep still");
		assertEquals(View.INVISIBLE, fin.getVisibility());
		assertEquals(Color.argb(255, 40, 50, 60), ((ColorDrawable) fin.getBackground()).getColor());
	}

	@Test
	public void hostLayoutsReplaceThePromptsAndTheFinalOneShowsWhenACaptureStarts() {
		// The layout-resource overloads inflate the host's layouts in place of the prompt texts;
		// the views are then found by the ids those platform layouts contain.
		controller.setInitialMessageDescriptor(android.R.layout.simple_list_item_1);
		controller.setFinalMessageDescriptor(android.R.layout.simple_list_item_2);
		CameraCardDetectManual screen = open(false);

		View initial = screen.findViewById(android.R.id.text1);
		assertNotNull(initial);
		View fin = screen.findViewById(android.R.id.text2);
		assertNotNull(fin);
		// Visibility is checked on text2's parent, the root of the inflated final layout, not on
		// the text view itself.
		View finalRoot = (View) fin.getParent();
		assertEquals(View.INVISIBLE, finalRoot.getVisibility());

		// The tap stands for the user starting a capture; after it the final prompt's root shows
		// and the initial view is GONE.
		TestHost.tapPreview(screen);

		assertEquals(View.VISIBLE, finalRoot.getVisibility());
		assertEquals(View.GONE, initial.getVisibility());
	}

	@Test
	public void onATabletTheBracketsShowOnlyWhenTheHostAsks() {
		// The "large" qualifier makes Robolectric report a tablet-sized screen. There, brackets
		// appear only when the Intent carries canShowBrackets true.
		RuntimeEnvironment.setQualifiers("large");
		Intent intent = TestHost.captureIntent(CameraCardDetectManual.class, 0, false, false, null, null);
		CameraCardDetectManual screen = Robolectric.buildActivity(CameraCardDetectManual.class, intent).setup().get();
		assertTrue(TestHost.viewsOf(screen.getWindow().getDecorView(), ViewBracketsView.class).isEmpty());

		// The same Intent is reused with the extra added, so the only difference between the two
		// screens is canShowBrackets.
		intent.putExtra("canShowBrackets", true);
		screen = Robolectric.buildActivity(CameraCardDetectManual.class, intent).setup().get();
		assertEquals(1, TestHost.viewsOf(screen.getWindow().getDecorView(), ViewBracketsView.class).size());
	}

	@Test
	public void torchButtonWithTheHostsIconAndMarginsOnADeviceWithFlash() {
		// With flash present exactly one ImageButton is shown. Its left and top margins are the
		// first two arguments of setFlashlight (1 and 2), and its icon is the gray drawable that
		// open passes.
		controller.setFlashlight(1, 2, 3, 4);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		CameraCardDetectManual screen = open(true);

		List<ImageButton> buttons = TestHost.viewsOf(screen.getWindow().getDecorView(), ImageButton.class);
		assertEquals(1, buttons.size());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttons.get(0).getLayoutParams();
		assertEquals(1, params.leftMargin);
		assertEquals(2, params.topMargin);
		assertEquals(Color.GRAY, ((ColorDrawable) buttons.get(0).getDrawable()).getColor());
	}
}
