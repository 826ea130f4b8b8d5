/*
 * Walks the started main screen's view tree depth-first and prints the text of each visible text
 * view, marking disabled ones.
 */
package com.rensabex.AcerRecoveryInstaller;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's example: starts the main screen as Robolectric, its host here, starts an activity,
// with the web and tablet stand-ins, and prints what the screen shows
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		web.WebServer.start();
		show(Tablet.startMain().getWindow().getDecorView());
	}

	private void show(View view) {
		// A hidden view is skipped along with everything under it.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) System.out.println(((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
		}
	}
}
