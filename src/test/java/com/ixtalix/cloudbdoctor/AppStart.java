/*
 * Launches the welcome activity twice under Robolectric, following each screen to the one it hands
 * over to. It prints where the app ends up, with its visible texts and a PNG of its window. launch
 * returns the final activity and report reads it. Both launches run in one test, so the second
 * starts from whatever the first left behind.
 */
package com.ixtalix.cloudbdoctor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.activity.ActWelcome;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): opens the launcher activity as a person does, lets the splash pass and
 * reports the screen the app lands on, with its visible texts and a screenshot under target/. It
 * opens the app twice, as a first run and as a later run. Not part of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StubTestBase {

	@Test
	public void start() throws Exception {
		report("first-run", launch());
		report("later-run", launch());
	}

	@SuppressWarnings("unchecked")
	private Activity launch() throws Exception {
		// setup drives the activity through create, start and resume, so its splash timers are
		// already running.
		Activity current = Robolectric.buildActivity(ActWelcome.class).setup().get();
		while (true) {
			final Activity shown = current;
			long settle = System.currentTimeMillis() + 2500;
			// Waits until the screen finishes itself or 2.5 s pass; a screen still showing after
			// that is treated as where the app lands.
			waitFor("the screen to settle", () -> shown.isFinishing() || System.currentTimeMillis() > settle);
			Intent next = nextStarted(current);
			// The chain continues only when the screen both started another and finished; a screen
			// that opened something but stayed is returned, and the extra intent is only printed.
			if (next == null || !current.isFinishing()) {
				if (next != null) {
					System.out.println("(the screen also asked to open " + next.getComponent().getClassName() + ")");
				}
				return current;
			}
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			// The next activity is built from the intent that started it, so its extras reach it.
			current = Robolectric.buildActivity(type, next).setup().get();
		}
	}

	private void report(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": the app shows " + activity.getClass().getName());
		printTexts(root);
		// Width and height are floored at 1 because createBitmap rejects a zero size, as a window
		// not yet laid out would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Written under target relative to the working directory and named after the run, e.g.
		// start-first-run.png.
		File file = new File("target", "start-" + name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   screenshot: " + file.getAbsolutePath());
	}

	private void printTexts(View view) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint, so empty input fields still show what they ask
			// for.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("   " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
