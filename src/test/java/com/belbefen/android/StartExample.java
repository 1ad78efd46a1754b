/*
 * Launches the installed app without any shared test setup and lets the main looper run for 3 s.
 * It then draws the front window into an ARGB PNG named after the top activity's simple class
 * name; a showing dialog takes precedence over the activity. Finally it prints the visible texts,
 * collected by a depth-first walk of that window's views.
 */
package com.belbefen.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric creates EasiioApp from the manifest, the host installs the app and taps
 * its launcher icon, the main looper runs, and the screen is saved under target/screens/ with
 * its texts printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		AppHost.install();
		AppHost.launch();
		AppHost.run(3000);
		Activity top = AppHost.top();
		View screen = top.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog has its own window, so drawing only the activity's decor view would leave the
		// dialog out of the picture.
		if (dialog != null && dialog.isShowing()) {
			screen = dialog.getWindow().getDecorView();
		}
		File out = new File("target/screens/" + top.getClass().getSimpleName() + ".png");
		// mkdirs makes target/screens on the first run and does nothing when it already exists.
		out.getParentFile().mkdirs();
		// The bitmap takes the decor view's laid-out size, and native graphics mode lets draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		List<String> texts = new ArrayList<>();
		collectTexts(screen, texts);
		System.out.println("Screen: " + top.getClass().getName() + " (saved as " + out + ")");
		for (String text : texts) {
			System.out.println("  " + text);
		}
	}

	/**
	 * Walks the tree depth first in child order and skips any view that is not shown, together
	 * with its subtree. A text view adds its text, or its hint in brackets when the text is empty,
	 * and adds nothing when both are empty.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			} else if (hint != null && hint.length() > 0) {
				texts.add("[" + hint + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
