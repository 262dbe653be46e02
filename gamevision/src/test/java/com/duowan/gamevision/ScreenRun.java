/*
 * Drives one activity from system properties and prints what it shows. run builds the start intent
 * from typed extras, sets the activity up against BackendServer, applies typed text and clicks,
 * and after each step show idles the main looper and dumps the visible view tree, the newest
 * toast, any open dialog, started activities and the finish state. Views are found by id name or
 * visible text, with the open dialog searched first, and clicks on list rows go through their
 * AdapterView. The last screen, with any open dialog drawn over it, can be written to a PNG.
 */
package com.duowan.gamevision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

import backend.BackendServer;

/**
 * Not a test but the README's run command: starts -Dactivity with the extras -Dextras
 * (name=text, name:int=1, name:long=1, name:bool=true; comma separated) against the backend
 * stand-in, types -Dtype (idName=text,...), clicks -Dclick (id names or texts, "long:" for a long
 * press; comma separated), prints the screen after each step and saves the last one as -Dshot (PNG).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenRun {
	/**
	 * Toasts already printed; show prints a toast only when ShadowToast's count has grown past
	 * this, so each toast appears once.
	 */
	private int toasts;

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		BackendServer.start();
		// Robolectric's MediaPlayer plays a stream it is told the length of: every stream lasts a minute
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		String name = System.getProperty("activity", "com.duowan.gamevision.activitys.MainActivity");
		Intent it = new Intent();
		for (String e : list("extras")) {
			// Splits on the first '=', so a value may itself contain '='; an entry with no '='
			// makes substring(0, -1) throw StringIndexOutOfBoundsException.
			String key = e.substring(0, e.indexOf('=')), value = e.substring(e.indexOf('=') + 1);
			// The suffix picks the extra's type and is cut off: "page:int=2" becomes the int extra
			// page=2 after dropping 4 characters, while ":long" and ":bool" are 5 characters long.
			if (key.endsWith(":int")) {
				it.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
			} else if (key.endsWith(":long")) {
				it.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
			} else if (key.endsWith(":bool")) {
				it.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
			} else {
				it.putExtra(key, value);
			}
		}
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// the first screen exists before any step.
		Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(name), it).setup().get();
		show(a, "started " + name + " " + it.getExtras());
		// Each entry is idName=text; the found view is cast to TextView, so naming a view that is
		// not a TextView throws ClassCastException.
		for (String t : list("type")) {
			((TextView) find(a, t.substring(0, t.indexOf('=')))).setText(t.substring(t.indexOf('=') + 1));
		}
		for (String c : list("click")) {
			// A "long:" prefix is 5 characters, cut off before the view is looked up.
			boolean longPress = c.startsWith("long:");
			click(find(a, longPress ? c.substring(5) : c), longPress);
			show(a, "clicked " + c);
		}
		String shot = System.getProperty("shot");
		if (shot != null) {
			// The decor view is measured and laid out at the display size (360x640 dp at xhdpi,
			// 720x1280 px) so it draws with full-screen bounds.
			View root = a.getWindow().getDecorView();
			DisplayMetrics dm = a.getResources().getDisplayMetrics();
			root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, dm.widthPixels, dm.heightPixels);
			Bitmap bm = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			root.draw(canvas);
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) {
				// the open dialog, centred over the screen
				View dv = d.getWindow().getDecorView();
				// The dialog may take at most nine tenths of the width, 648 of 720 px, and at most
				// the full height.
				dv.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels * 9 / 10, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
				dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
				// Translucent black (alpha 0x99) over the drawn screen sets the dialog apart.
				canvas.drawColor(0x99000000);
				// Centres the dialog: a 648x400 dialog on 720x1280 is drawn from (36, 440).
				canvas.translate((dm.widthPixels - dv.getWidth()) / 2, (dm.heightPixels - dv.getHeight()) / 2);
				dv.draw(canvas);
			}
			// try-with-resources closes the file even when compress throws.
			try (OutputStream out = new FileOutputStream(shot)) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + shot);
		}
	}

	private static String[] list(String property) {
		String s = System.getProperty(property, "");
		// An unset or empty property gives no entries; "".split(",") would give one empty entry
		// instead.
		return s.isEmpty() ? new String[0] : s.split(",");
	}

	private static void click(View v, boolean longPress) {
		// Walks up from v; an ancestor c whose parent is an AdapterView is the row, and the row is
		// clicked only when v itself is not clickable, so clickable views inside rows get their
		// own click.
		for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
			if (c.getParent() instanceof AdapterView && !v.isClickable()) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				if (longPress) {
					// A long press calls the list's item long-click listener directly with the
					// row's position and id.
					list.getOnItemLongClickListener().onItemLongClick(list, c, pos, list.getItemIdAtPosition(pos));
				} else {
					// performItemClick runs the list's item click listener as a tap on the row
					// would.
					list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				}
				return;
			}
		}
		if (longPress) {
			v.performLongClick();
		} else {
			v.performClick();
		}
	}

	/** The view with this id name, else the shown TextView with this text; in the open dialog first. */
	private static View find(Activity a, String key) {
		Dialog d = ShadowDialog.getLatestDialog();
		View[] roots = d != null && d.isShowing() ? new View[] {d.getWindow().getDecorView(), a.getWindow().getDecorView()}
				: new View[] {a.getWindow().getDecorView()};
		// getIdentifier returns 0 when no id has that name; the app's ids are tried first, then
		// the platform's, such as ids inside an AlertDialog.
		int id = a.getResources().getIdentifier(key, "id", a.getPackageName());
		id = id != 0 ? id : a.getResources().getIdentifier(key, "id", "android");
		for (View root : roots) {
			// Within each root the id match comes before the text match, but roots are searched in
			// order, so a text in the open dialog wins over an id in the activity.
			View v = id != 0 ? root.findViewById(id) : null;
			v = v != null ? v : byText(root, key);
			if (v != null) {
				return v;
			}
		}
		throw new IllegalArgumentException("no view " + key);
	}

	private static View byText(View v, String text) {
		// contentEquals compares characters only, so styled (spanned) text still matches plain
		// text.
		if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = byText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Lets background requests answer (-Dwait ms), then prints the screen, toasts, dialog and started activities. */
	private void show(Activity a, String step) throws InterruptedException {
		// The default 3000 ms gives 15 rounds of idling and 200 ms sleeps, time for background
		// requests to answer and post their results.
		for (int i = 0; i < Integer.getInteger("wait", 3000) / 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
		}
		// One more idle runs what was posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + step);
		print(a.getWindow().getDecorView(), "  ");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("  dialog:");
			print(d.getWindow().getDecorView(), "    ");
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Taking each started intent removes it from the shadow's queue, so later steps print only
		// new ones.
		for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null;) {
			System.out.println("  started: " + next.getComponent() + " " + next.getExtras());
		}
		if (a.isFinishing()) {
			System.out.println("  finished, result " + shadowOf(a).getResultCode());
		}
	}

	private static void print(View v, String indent) {
		// A hidden view and its whole subtree are left out.
		if (!v.isShown()) {
			return;
		}
		String id = "";
		try {
			// Ids without a resource name, such as generated ones, make getResourceEntryName
			// throw; the view is then printed without an id.
			id = v.getId() != View.NO_ID ? "[" + v.getResources().getResourceEntryName(v.getId()) + "] " : "";
		} catch (RuntimeException e) {
			// an id with no name
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty field shows its hint in parentheses; a TextView with neither text nor hint
			// is printed only when it has an id name.
			CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
			if (text.length() > 0 || !id.isEmpty()) {
				System.out.println(indent + id + text);
			}
		} else if (v.isClickable() && !id.isEmpty()) {
			System.out.println(indent + id + "(clickable)");
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			print(((ViewGroup) v).getChildAt(i), indent);
		}
	}
}
