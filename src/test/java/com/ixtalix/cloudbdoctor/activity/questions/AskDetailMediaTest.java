/*
 * Drives the consultation chat screen through its media paths: recording and sending voice
 * replies, downloading and playing a patient's voice clip, choosing pictures from the device or
 * the camera, and viewing chat pictures in a pager. Every test starts with paid consultation 3003
 * open, and detail and chat always refer to the screen opened last. Each send is checked twice: as
 * a new row in the chat list and as a new record of consultation 3003 in the stub state. The Media
 * provider and the TooShortRecorder shadow replace the device's media store and recorder where a
 * test needs to control them.
 */
package com.ixtalix.cloudbdoctor.activity.questions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;
import com.ixtalix.cloudbdoctor.activity.questions.audio.MediaManager;
import com.ixtalix.cloudbdoctor.common.ActImageShow;
import com.ixtalix.cloudbdoctor.common.DragImageView;
import com.ixtalix.cloudbdoctor.common.comment.BaseViewPager;
import com.ixtalix.cloudbdoctor.common.comment.ImageGroup;
import com.ixtalix.cloudbdoctor.common.comment.ShowImageActivity;
import com.pelvafen.ui.TopBar;
import com.pelvafen.utils.DirectoryUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

public class AskDetailMediaTest extends StubTestBase {

	private AskDetail detail;
	private ListView chat;

	@Before
	public void openPaidConsultation() {
		login();
		open();
	}

	private void open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AskDetail.class).putExtra("consultId", "3003")
				.putExtra("status", "2").putExtra("opera", "1").putExtra("position", 0).putExtra("title", "甲状腺结节复查")
				.putExtra("content", "去年发现甲状腺结节3类").putExtra("type", 2).putExtra("ispaid", "true");
		detail = Robolectric.buildActivity(AskDetail.class, i).setup().get();
		chat = detail.findViewById(R.id.list_view);
		// open() returns only once at least one chat row is present, so the history has loaded.
		waitFor("chat", () -> rows() > 0);
	}

	private int rows() {
		ListAdapter a = chat.getAdapter();
		// A ListView with headers or footers counts them in its adapter, so they are subtracted to
		// count only chat rows.
		return a.getCount() - chat.getHeaderViewsCount() - chat.getFooterViewsCount();
	}

	/** The last chat row as the list shows it. */
	private View lastRow() {
		ListAdapter a = chat.getAdapter();
		// Builds a fresh view for the last data position instead of reading one on screen, so it
		// works whether or not the list has laid that row out.
		return a.getView(chat.getHeaderViewsCount() + rows() - 1, null, chat);
	}

	private static JSONArray records3003() throws Exception {
		JSONArray cs = stubState().getJSONObject("result").getJSONArray("consultations");
		for (int i = 0; i < cs.length(); i++) {
			if (cs.getJSONObject(i).getInt("id") == 3003) {
				return cs.getJSONObject(i).getJSONArray("records");
			}
		}
		// Fails the test outright when the stub state has no consultation 3003.
		throw new AssertionError("no 3003");
	}

	private void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		// A single-pointer event at x 10. The tests use y 10 to stay on the record button and y
		// -1000 to slide far above it.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}

	/** A recorder whose stop() fails, as a real one does when the recording is too short. */
	@Implements(MediaRecorder.class)
	public static class TooShortRecorder extends ShadowMediaRecorder {
		/**
		 * Static because Robolectric creates the shadow itself. The test turns it on for one tap
		 * and off right after, so later stops succeed.
		 */
		static boolean tooShort;

		@Implementation
		protected void stop() {
			if (tooShort) {
				throw new RuntimeException("stop failed");
			}
			super.stop();
		}
	}

	@Test
	@Config(shadows = TooShortRecorder.class)
	public void voiceReplyIsRecordedAndSentOrCancelled() throws Exception {
		detail.findViewById(R.id.voice).performClick();
		TextView record = detail.findViewById(R.id.recordButton);
		assertEquals(View.VISIBLE, record.getVisibility());
		// before counts the server records at the start, so the first new record sits at index
		// before.
		int before = records3003().length();

		touch(record, MotionEvent.ACTION_DOWN, 10);
		assertEquals("松开 结束", record.getText().toString());
		touch(record, MotionEvent.ACTION_UP, 10);
		assertEquals("按住 说话", record.getText().toString());
		int shown = rows();
		// shown is read after the release, and the send must add exactly one row.
		waitFor("voice reply", () -> rows() == shown + 1);
		assertEquals(View.VISIBLE, lastRow().findViewById(R.id.tv_second_right).getVisibility());
		JSONObject att = records3003().getJSONObject(before).getJSONArray("atts").getJSONObject(0);
		// The new attachment has type 2, and its name matches a file that exists in the amr folder
		// of the DirectoryUtil root.
		assertEquals(2, att.getInt("type"));
		assertTrue(new File(DirectoryUtil.getRootDirectory() + "amr", att.getString("name")).isFile());

		// sliding up out of the button cancels; the dialog's btn_cancel sends anyway
		touch(record, MotionEvent.ACTION_DOWN, 10);
		touch(record, MotionEvent.ACTION_MOVE, -1000);
		assertEquals("松开手指，取消发送", record.getText().toString());
		touch(record, MotionEvent.ACTION_UP, -1000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_cancel).performClick();
		waitFor("sent anyway", () -> rows() == shown + 2);
		assertEquals(before + 2, records3003().length());

		// button1 drops it
		touch(record, MotionEvent.ACTION_DOWN, 10);
		touch(record, MotionEvent.ACTION_MOVE, -1000);
		touch(record, MotionEvent.ACTION_UP, -1000);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button1).performClick();
		// Running the main looper applies the dismissal. The 300 ms sleep then gives a background
		// send time to reach the server if one had been started.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!dialog.isShowing());
		Thread.sleep(300);
		assertEquals(before + 2, records3003().length());
		assertEquals(shown + 2, rows());

		// a quick tap: the recorder fails to stop, the file goes and nothing is sent
		File amr = new File(DirectoryUtil.getRootDirectory() + "amr");
		// Counts the recorded files before the quick tap; an equal count afterwards shows that the
		// failed recording's file was removed.
		int files = amr.list().length;
		TooShortRecorder.tooShort = true;
		touch(record, MotionEvent.ACTION_DOWN, 10);
		touch(record, MotionEvent.ACTION_UP, 10);
		TooShortRecorder.tooShort = false;
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(files, amr.list().length);
		assertEquals(before + 2, records3003().length());
		assertEquals(shown + 2, rows());
	}

	private static boolean clipRead() {
		try {
			JSONArray rs = records3003();
			// The newest record of consultation 3003 holds the clip. A JSON error is rethrown
			// unchecked so this can serve as a waitFor condition.
			return rs.getJSONObject(rs.length() - 1).getJSONArray("atts").getJSONObject(0).getBoolean("isRead");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void voiceClipIsDownloadedPlayedMarkedReadAndReleased() throws Exception {
		MediaPlayer[] player = new MediaPlayer[1];
		// The create listener captures the MediaPlayer the screen makes. The media info provider
		// gives every data source 6000 ms of length with no preparation delay, which
		// ShadowMediaPlayer needs before it will play a source.
		ShadowMediaPlayer.setCreateListener((p, s) -> player[0] = p);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(6000, 0));
		View row = lastRow(); // the patient's unread clip 50004
		assertEquals(View.VISIBLE, row.findViewById(R.id.badge_view_left).getVisibility());
		assertTrue(!clipRead());

		row.findViewById(R.id.tv_question).performClick();
		// The unread badge disappears at the tap itself; marking the clip read on the server
		// follows later.
		assertEquals(View.GONE, row.findViewById(R.id.badge_view_left).getVisibility());
		waitFor("playing", () -> player[0] != null && player[0].isPlaying());
		assertTrue(new File(DirectoryUtil.getRootDirectory() + "amr", "3003_voice.amr").length() > 0);
		waitFor("marked read on the server", AskDetailMediaTest::clipRead);

		row.findViewById(R.id.tv_question).performClick(); // tapping the playing clip stops it
		// A second tap on the playing clip leaves the player released, in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());

		boolean[] failed = new boolean[1];
		// playSound's third argument is called on failure; it must fire for a file missing on the
		// server and for a bare path.
		MediaManager.playSound("http://203.0.113.10:8084/healthy/missing/x.amr", null, () -> failed[0] = true);
		waitFor("download error", () -> failed[0]);
		failed[0] = false;
		MediaManager.playSound("healthy/upload/voice/y.amr", null, () -> failed[0] = true); // no host
		waitFor("error for a path that is no url", () -> failed[0]);

		// the connection breaks off mid-clip, twice: no part of the clip is kept as if downloaded
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				for (int i = 0; i < 2; i++) {
					try (Socket s = server.accept()) {
						s.getInputStream().read(new byte[4096]);
						// The chunked reply announces a chunk of 0x400 bytes but sends only a few
						// before the socket closes, so the body ends short.
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n#!AMR\n".getBytes("UTF-8"));
					} catch (Exception e) {
						// Any failure, such as accepting after the server socket has closed, ends
						// the serving thread.
						return;
					}
				}
			}).start();
			String cut = "http://127.0.0.1:" + server.getLocalPort() + "/healthy/upload/voice/cut.amr";
			// The clip's file must be absent after each try, so the second try downloads again
			// instead of finding a leftover.
			for (int i = 0; i < 2; i++) {
				failed[0] = false;
				MediaManager.playSound(cut, null, () -> failed[0] = true);
				waitFor("error for a broken download", () -> failed[0]);
				assertTrue(!new File(DirectoryUtil.getRootDirectory() + "amr", "cut.amr").exists());
			}
		}
	}

	/** The device's media store: the pictures the test wrote. */
	public static class Media extends ContentProvider {
		/**
		 * Static because Robolectric makes the provider instance; each test clears and fills it
		 * before opening the picker.
		 */
		static final List<String> paths = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query, whatever its selection or order, returns the listed paths in the order
			// added, as the single DATA column.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String p : paths) {
				c.addRow(new Object[] { p });
			}
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	public static String picture(String dir, String name) throws Exception {
		return picture(new File(Environment.getExternalStorageDirectory(), dir + "/" + name));
	}

	static String picture(File f) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// Draws a 60 by 40 bitmap and saves it as PNG when the name ends in "png", otherwise as
		// JPEG at quality 90.
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(f.getName().endsWith("png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f.getPath();
	}

	/** Taps the picture button: the picker's album list, once it has found this many albums. */
	private ImageGroup openAlbums(int albums) {
		// Registering under the "media" authority, the one MediaStore URIs use, sends the picker's
		// queries to this provider.
		Robolectric.setupContentProvider(Media.class, "media");
		detail.findViewById(R.id.picture).performClick();
		// ImageGroup is started for a result, so its Intent comes from
		// getNextStartedActivityForResult and its result is later handed back with receiveResult.
		ImageGroup group = Robolectric.buildActivity(ImageGroup.class,
				shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
		GridView folders = group.findViewById(R.id.group_grid);
		// Waiting for the exact album count keeps a partly read list from passing.
		waitFor("albums", () -> folders.getAdapter().getCount() == albums);
		return group;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void picturesChosenFromTheDeviceAreUploaded() throws Exception {
		// Native graphics mode makes bitmap encoding and decoding real, so the written pictures
		// can be read back and a broken one told apart.
		Media.paths.clear();
		File broken = new File(picture("DCIM/Camera", "broken.jpg"));
		// The file is first saved as a picture and then overwritten with text, so it keeps a .jpg
		// name but cannot be decoded.
		Files.write(broken.toPath(), "no picture".getBytes());
		Media.paths.add(broken.getPath());
		for (int i = 0; i < 4; i++) {
			Media.paths.add(picture("DCIM/Camera", "c" + i + (i % 2 == 0 ? ".jpg" : ".png")));
		}
		// Five Camera files and one Screenshots file give two albums, with Camera first holding 5
		// pictures.
		Media.paths.add(picture("Pictures/Screenshots", "s.png"));

		ImageGroup group = openAlbums(2);
		GridView folders = group.findViewById(R.id.group_grid);
		View cell = folders.getAdapter().getView(0, null, folders);
		assertEquals("Camera", ((TextView) cell.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("5张", ((TextView) cell.findViewById(R.id.tv_count)).getText().toString());
		waitFor("cover", () -> ((ImageView) cell.findViewById(R.id.iv_pic)).getDrawable() != null);

		folders.performItemClick(cell, 0, 0);
		Intent toShow = shadowOf(group).getNextStartedActivityForResult().intent;
		assertEquals("Camera", toShow.getStringExtra("dirName"));
		ShowImageActivity show = Robolectric.buildActivity(ShowImageActivity.class, toShow).setup().get();
		GridView grid = show.findViewById(R.id.child_grid);
		for (int i = 0; i < 5; i++) { // the unreadable file, three pictures, then one too many
			((CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.checkbox)).setChecked(true);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("最多只能选择4张图片", ShadowToast.getTextOfLatestToast());
		TextView complete = ((TopBar) show.findViewById(R.id.titlebar)).getRightTextView();
		assertEquals("完成(4/4)", complete.getText().toString());
		CheckBox second = grid.getAdapter().getView(1, null, grid).findViewById(R.id.checkbox);
		second.setChecked(false);
		assertEquals("完成(3/4)", complete.getText().toString());
		// Unticking and reticking the second picture shows the counter moves both ways and leaves
		// the same four chosen.
		second.setChecked(true);

		complete.performClick();
		assertEquals(-1, shadowOf(show).getResultCode());
		// Results are handed back by hand along the chain: from ShowImageActivity to ImageGroup,
		// then from ImageGroup to the chat under the Intent that started the picker.
		shadowOf(group).receiveResult(toShow, -1, shadowOf(show).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(group).getResultCode());
		int shown = rows();
		shadowOf(detail).receiveResult(group.getIntent(), Activity.RESULT_OK, shadowOf(group).getResultIntent());
		waitFor("pictures in the chat", () -> rows() == shown + 1);
		GridView pics = lastRow().findViewById(R.id.answer_gride_view);
		assertEquals(View.VISIBLE, pics.getVisibility());
		// Four pictures were chosen but only three reach the chat and the server, because the
		// unreadable file is left out.
		assertEquals(3, pics.getAdapter().getCount());
		JSONArray rs = records3003();
		assertEquals(3, rs.getJSONObject(rs.length() - 1).getJSONArray("atts").length());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraPhotoIsUploadedAloneAndAnEmptyOneDropped() throws Exception {
		// two pictures ticked in the picker, which is then left without 完成
		Media.paths.clear();
		Media.paths.add(picture("DCIM/Camera", "a.jpg"));
		Media.paths.add(picture("DCIM/Camera", "b.jpg"));
		ImageGroup group = openAlbums(1);
		GridView folders = group.findViewById(R.id.group_grid);
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		Intent toShow = shadowOf(group).getNextStartedActivityForResult().intent;
		ShowImageActivity show = Robolectric.buildActivity(ShowImageActivity.class, toShow).setup().get();
		GridView grid = show.findViewById(R.id.child_grid);
		for (int i = 0; i < 2; i++) {
			((CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.checkbox)).setChecked(true);
		}
		// Back is pressed on both picker screens, and whatever result codes they set are returned
		// with no data.
		show.onBackPressed();
		shadowOf(group).receiveResult(toShow, shadowOf(show).getResultCode(), null);
		group.onBackPressed();
		shadowOf(detail).receiveResult(group.getIntent(), shadowOf(group).getResultCode(), null);

		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Capture";
		// A camera activity is registered for the capture action, so the photo button finds one to
		// start.
		shadowOf(detail.getPackageManager()).addResolveInfoForIntent(capture, camera);
		int shown = rows();
		int before = records3003().length();

		detail.findViewById(R.id.photo).performClick();
		Intent taken = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, taken.getAction());
		// The screen names the photo's target file in EXTRA_OUTPUT, and the test writes a picture
		// there in the camera's place.
		File photo = new File(((Uri) taken.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picture(photo);
		shadowOf(detail).receiveResult(taken, Activity.RESULT_OK, null);
		waitFor("photo in the chat", () -> rows() == shown + 1);
		// Exactly one attachment is sent: the pictures ticked but never confirmed in the picker do
		// not travel with the photo.
		assertEquals(1, records3003().getJSONObject(before).getJSONArray("atts").length());

		detail.findViewById(R.id.photo).performClick();
		taken = shadowOf(detail).getNextStartedActivityForResult().intent;
		photo = new File(((Uri) taken.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The target file already exists before the camera answers. On cancel the screen deletes
		// it and sends nothing.
		assertTrue(photo.isFile());
		shadowOf(detail).receiveResult(taken, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!photo.exists());
		Thread.sleep(300);
		assertEquals(before + 1, records3003().length());
		assertEquals(shown + 1, rows());
	}

	private static void swipe(BaseViewPager pager, float from, float to) {
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, 200, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, 200, 0));
		// A second of main-looper time after the gesture lets the scroll's posted work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll(); // the frames that end the page's scroll (Robolectric draws none)
		pager.computeScroll();
	}

	/** Two fingers spreading apart on the picture. */
	private static void pinch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 140, 200, 0));
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		float[][] steps = { { 140, 180 }, { 60, 260 } };
		// The second finger goes down as pointer index 1 at x 180, 40 px from the first. Both then
		// move to 60 and 260, 200 px apart.
		int[] actions = { MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE };
		for (int s = 0; s < 2; s++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = steps[s][0];
			at[1].x = steps[s][1];
			at[0].y = at[1].y = 200;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + s * 20 + 20, actions[s], 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chatPicturesOpenInTheViewerAndTurnOnlyWhenNotZoomed() throws Exception {
		// Restubbing the patient's question with 3 pictures and reopening the screen gives the
		// last row a question grid of three items.
		stub("POST", "/stub/patient/ask", "consultId=3003&content=x&pictures=3");
		open();
		GridView pics = lastRow().findViewById(R.id.question_gride_view);
		pics.performItemClick(null, 1, 0);
		Intent toShow = nextStarted(detail);
		assertEquals(1, toShow.getIntExtra("currentPosition", -1));
		ActImageShow show = Robolectric.buildActivity(ActImageShow.class, toShow).setup().get();
		BaseViewPager pager = show.findViewById(R.id.viewpager);
		TextView index = show.findViewById(R.id.tv_index);
		assertEquals("2/3", index.getText().toString());
		waitFor("picture loaded", () -> pager.mCurrentView != null && pager.mCurrentView.getDrawable() != null);
		// Pages lie side by side, so item 1 has its left edge one page width in.
		assertEquals(pager.getWidth(), pager.mCurrentView.getLeft());

		// Swiping left from x 300 to 20 moves to item 2, whose left edge is two page widths in.
		swipe(pager, 300, 20);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("3/3", index.getText().toString());
		assertEquals(pager.getWidth() * 2, pager.mCurrentView.getLeft());

		DragImageView zoomed = pager.mCurrentView;
		waitFor("picture loaded", () -> zoomed.getDrawable() != null);
		pinch(zoomed);
		// After the pinch the picture is zoomed and refuses pager scrolling, so the rightward
		// swipe that follows leaves the pager on item 2.
		assertTrue(!zoomed.pagerCanScroll());
		swipe(pager, 20, 300);
		assertEquals(2, pager.getCurrentItem());
	}
}
