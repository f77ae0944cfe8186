// The start of the app where Robolectric is its host: starts the news servers' stand-in behind the
// proxy setting, launches CMainActivity through its launcher intent, prints the texts that show
// and writes a picture of the screen to target/screen.png. It presses nothing. Robolectric only
// runs inside a JUnit runner, so main hands the launch to one; this is no test and `mvn test`
// does not run it (README: "Start").
package com.melrenex.whatsnews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class StartApp {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(Host.class, "start"));
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {
		@Test
		public void start() throws Exception {
			new AppTestBase() {}.startNewsServer();
			Activity activity = AppTestBase.launch(null).get();
			View screen = activity.getWindow().getDecorView();
			System.out.println("[Window] " + activity.getTitle());
			print(screen);
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(picture);
			screen.draw(canvas);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				View window = dialog.getWindow().getDecorView();
				System.out.println("[Dialog]");
				print(window);
				canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
			}
			try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("[Picture] target/screen.png");
		}

		private static void print(View view) {
			if (view.getVisibility() != View.VISIBLE)
				return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
			if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null)
				System.out.println("[WebView] " + shadowOf((WebView) view).getLastLoadData().data.replaceAll("<[^>]*>", "").trim());
			if (view instanceof ViewGroup && !(view instanceof WebView))
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					print(((ViewGroup) view).getChildAt(i));
		}
	}
}
