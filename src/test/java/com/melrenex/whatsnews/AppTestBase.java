package com.melrenex.whatsnews;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as its users do: the launcher intent, the news servers' stand-in behind the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static NewsServer server;

	@Before
	public void startNewsServer() throws IOException {
		if (server == null) {
			server = new NewsServer(new File("stubs/newsserver/data"));
			server.useAsProxy();
		}
	}

	public static ActivityController<CMainActivity> launch(Intent extras) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), CMainActivity.class);
		if (extras != null)
			launcher.putExtras(extras);
		ActivityController<CMainActivity> controller = Robolectric.buildActivity(CMainActivity.class, launcher).setup();
		idle();
		return controller;
	}

	/** A first launch: presses "I agree" on the terms dialog. */
	public static CMainActivity launchAndAgree() {
		CMainActivity activity = launch(null).get();
		press(AlertDialog.BUTTON_POSITIVE);
		return activity;
	}

	public static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Long-presses the row and picks the first item of its context menu. */
	public static android.app.AlertDialog longPress(ListView list, int position) {
		list.showContextMenuForChild(list.getChildAt(position));
		android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		idle();
		return menu;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, 10 s at most (async tasks run on real threads). */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		idle();
	}

	public static boolean hasBitmap(android.widget.ImageView icon) {
		return icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap() != null;
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The text of the view with that id in each row of the list. */
	public static String rowTexts(ListView list, int textId) {
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(textId);
			if (text != null)
				texts.append(text.getText()).append('|');
		}
		return texts.toString();
	}
}
