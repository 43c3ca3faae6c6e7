/*
 * Builds a media store and database in setUp: this user's photo, a photo that already has a url, a
 * video, a removed photo, an entry with no media row, and another user's photo. The gallery should
 * list only the first three, and entries added later should appear live. The tests cover row taps,
 * checkbox state, delete, share, column switching and logout. They lay out the list by hand with
 * list() whenever they need its child views.
 */
package com.talnefen.daulet.s_camera.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.talnefen.daulet.s_camera.Device;
import com.talnefen.daulet.s_camera.FirebaseManager;
import com.talnefen.daulet.s_camera.Image;
import com.talnefen.daulet.s_camera.MainActivity;
import com.talnefen.daulet.s_camera.R;
import com.talnefen.daulet.s_camera.Video;
import com.talnefen.daulet.s_camera.orientation.Angles;
import com.talnefen.daulet.s_camera.service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Each item is taken at T plus a small offset, and its database key is that time followed by
     * the uid, so keys stay unique.
     */
    static final long T = 1500000000000L;
    Uri photo, sharedPhoto, video;
    FirebaseManager mine;
    GalleryActivity activity;

    /**
     * Every entry gets the same angles, location, orientation and size; only the uri, time and url
     * change.
     */
    void addImage(FirebaseManager manager, String uri, long taken, String url) {
        Angles angles = new Angles();
        angles.mData = new float[]{1f, 0f, 0f};
        manager.addImage("user@localhost", uri, taken, angles, new Location("gps"), url, 90, 640, 480);
    }

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        photo = Device.insert(false, T, 0, 1000);
        sharedPhoto = Device.insert(false, T + 1, 0, 1000);
        video = Device.insert(true, T + 2, 2000, 1000);
        Uri removed = Device.insert(false, T + 3, 0, 1000);
        Uri othersPhoto = Device.insert(false, T + 4, 0, 1000);

        mine = new FirebaseManager();
        mine.setUid(Device.uid());
        addImage(mine, photo.getPath(), T, "");
        addImage(mine, sharedPhoto.getPath(), T + 1, "drive-id");
        // The video is written straight to its node as a Video object under the same time-plus-uid
        // key.
        Device.db("videos/" + (T + 2) + Device.uid()).setValue(
                new Video("user@localhost", new File(video.getPath()), T + 2, 2000, 640, 480));
        addImage(mine, removed.getPath(), T + 3, "");
        // The entry stays in the database marked removed, and the gallery must leave it out.
        mine.removeImageByKey((T + 3) + Device.uid());
        // no such row in the media store
        addImage(mine, "/external/images/media/99", T + 5, "");
        FirebaseManager other = new FirebaseManager();
        other.setUid("someoneelse");
        // Same shape of entry under another uid, which the gallery must also leave out.
        addImage(other, othersPhoto.getPath(), T + 4, "");

        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Runs queued main-looper callbacks so the gallery has its entries before the tests start.
        Device.idle();
    }

    List<String> uris() {
        List<String> uris = new ArrayList<>();
        // Uris in the adapter's order, which is also the row order after layout.
        for (ImageModel model : activity.mImageModels) uris.add(model.getUri());
        return uris;
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // Rows exist only after measure and layout; 320 by 1000 px fits all rows here, so child
        // index matches adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 1000);
        return list;
    }

    /**
     * Lays the list out again before clicking, so the checkbox belongs to a row with a valid
     * adapter position.
     */
    void check(int position) {
        ((CheckBox) list().getChildAt(position).findViewById(R.id.chkImage)).performClick();
    }

    @Test
    public void listsTheUsersResolvableEntriesLive() throws Exception {
        assertEquals(new HashSet<>(Arrays.asList(photo.getPath(), sharedPhoto.getPath(), video.getPath())),
                new HashSet<>(uris()));
        assertEquals(3, list().getChildCount());
        ImageModel model = activity.find(video.getPath());
        // The key is the taken time followed by the uid.
        assertEquals((T + 2) + Device.uid(), model.getKey());
        assertTrue(model.isVideo());
        assertEquals(T + 2 + ".mp4", model.getName());
        // Glide loads the photo's thumbnail and hides the progress bar
        final View progress = list().getChildAt(uris().indexOf(photo.getPath())).findViewById(R.id.progress);
        // Polls until Glide finishes on its own threads; the assert below holds the real check.
        Device.idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.GONE, progress.getVisibility());
        assertNotNull(((ImageView) list().getChildAt(uris().indexOf(photo.getPath()))
                .findViewById(R.id.item_image)).getDrawable());

        // A new media row plus database entry should reach the list without reopening the
        // activity.
        Uri later = Device.insert(false, T + 9, 0, 1000);
        addImage(mine, later.getPath(), T + 9, "");
        Device.idle();
        assertEquals(4, uris().size());
    }

    @Test
    public void listAndTableButtonsSwitchColumns() {
        activity.onClickImageTable(null);
        // The table layout uses 3 columns and the list layout 1.
        assertEquals(3, activity.mStaggeredGridLayoutManager.getSpanCount());
        activity.onClickImageList(null);
        assertEquals(1, activity.mStaggeredGridLayoutManager.getSpanCount());
    }

    void tap(RecyclerView list, View row) {
        // Aims at the row's centre; a down and an up 50 ms apart count as a single tap for the
        // gesture detector.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapOpensDetailAtThatItem() {
        RecyclerView list = list();
        // a tap after a media event and before the list is laid out again opens nothing
        activity.mAdapter.notifyDataSetChanged();
        // The row has no adapter position until the next layout, so this tap starts nothing.
        tap(list, list.getChildAt(1));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // list() lays the same RecyclerView out again, so the second tap on row 1 gets through.
        tap(list(), list.getChildAt(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Row 1 gives pos 1, and DetailActivity built from that intent opens its pager there with
        // that item's name as title.
        assertEquals(1, intent.getIntExtra("pos", -1));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(activity.mImageModels.get(1).getName(), detail.getTitle());
    }

    @Test
    public void deleteMarksCheckedEntriesRemovedAndTheyLeave() {
        int videoRow = uris().indexOf(video.getPath()), photoRow = uris().indexOf(photo.getPath());
        // a tap after a media event and before the list is laid out again is dropped
        RecyclerView list = list();
        activity.mAdapter.notifyDataSetChanged();
        ((CheckBox) list.getChildAt(videoRow).findViewById(R.id.chkImage)).performClick();
        // The click on the stale row is dropped, so the model stays unchecked.
        assertFalse(activity.mImageModels.get(videoRow).getChecked());

        // check lays out again first, so these two clicks take effect.
        check(videoRow);
        check(photoRow);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        Device.idle();
        // Only the unchecked photo is left in the list.
        assertEquals(Arrays.asList(sharedPhoto.getPath()), uris());
        // Deleted entries remain in the database with removed set to true; their nodes are not
        // erased.
        assertEquals(true, Device.children("images/" + T + Device.uid()).get("removed").getValue(Boolean.class));
        assertEquals(true, Device.children("videos/" + (T + 2) + Device.uid()).get("removed").getValue(Boolean.class));
    }

    @Test
    public void shareSendsTheCheckedOnesWithoutUrl() {
        // With nothing checked, share starts no service.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        check(uris().indexOf(sharedPhoto.getPath()));
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The only checked entry already has a url, so again nothing is sent.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        check(uris().indexOf(video.getPath()));
        check(uris().indexOf(photo.getPath()));
        // Photo and video have empty urls, so both are sent.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MainService.ACTION_SHARE, intent.getAction());
        // keys and uri are parallel arrays: an entry's key sits at the same index as its uri.
        List<String> keys = Arrays.asList(intent.getStringArrayExtra("keys"));
        List<String> sent = Arrays.asList(intent.getStringArrayExtra("uri"));
        assertEquals(new HashSet<>(Arrays.asList(photo.getPath(), video.getPath())), new HashSet<>(sent));
        // The photo's key is T followed by the uid, matching its database node.
        assertEquals(T + Device.uid(), keys.get(sent.indexOf(photo.getPath())));
    }

    @Test
    public void logoutOpensMainActivity() {
        shadowOf(activity).clickMenuItem(R.id.logout);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logout both opens MainActivity and finishes the gallery.
        assertTrue(activity.isFinishing());
    }
}
