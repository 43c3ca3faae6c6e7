/*
 * Shows the entries of mImageModels in a RecyclerView and keeps that list in step with a
 * MediaObserver, whose callbacks go through RecyclerViewAction and then refresh mAdapter. The
 * adapter holds this same list instance, so the list is changed in place and never replaced.
 * Tapping a row opens DetailActivity with the whole list and the tapped position. Menu items
 * delete checked entries through FirebaseManager or hand unuploaded checked entries to MainService
 * for sharing. The observer is started in onCreate and stopped in onDestroy.
 */
package com.talnefen.daulet.s_camera.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import com.talnefen.daulet.s_camera.FirebaseManager;
import com.talnefen.daulet.s_camera.MainActivity;
import com.talnefen.daulet.s_camera.R;
import com.talnefen.daulet.s_camera.Util.MediaObserver;
import com.talnefen.daulet.s_camera.service.MainService;

import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity {
    RecyclerView mRecyclerView;
    StaggeredGridLayoutManager mStaggeredGridLayoutManager;

    Switch mSwitch;
    /**
     * The list that the adapter renders and that RecyclerViewAction edits; after any change,
     * mAdapter must be notified.
     */
    ArrayList<ImageModel> mImageModels = new ArrayList<>();

   GalleryAdapter mAdapter;

    MediaObserver mMediaObserver;
    static final String TAG = "QGallery";
    private FirebaseManager mFirebaseManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseManager =  new FirebaseManager();
        setContentView(R.layout.activity_gallery);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        // Starts as a single-column vertical list; onClickImageList and onClickImageTable later
        // switch between 1 and 3 columns.
        mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mStaggeredGridLayoutManager);
        // The item size does not depend on the adapter's contents, so RecyclerView can skip
        // re-measuring itself when the data changes.
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new GalleryAdapter(this, mImageModels);
        mRecyclerView.setAdapter(mAdapter);



        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        Intent intent = new Intent(GalleryActivity.this, DetailActivity.class);
                        // The whole list is sent as parcelables together with the index, so
                        // DetailActivity receives a copy of every entry rather than just the
                        // tapped one.
                        intent.putParcelableArrayListExtra("mImageModels", mImageModels);
                        intent.putExtra("pos", position);
                        startActivity(intent);
                    }
                })


        );
        // The observer gets the application context, and its callbacks reach this activity only
        // through RecyclerViewAction.
        mMediaObserver = new MediaObserver(getApplicationContext(), new RecyclerViewAction(this));
        mMediaObserver.start();
    }

    /**
     * Linear scan by exact string match. It returns null for a null target. The scan also stops
     * and returns null as soon as it meets an entry whose uri is null, even if a later entry would
     * match.
     */
    public ImageModel find(String targetUri){
        if(targetUri!=null) {
            for (int i = 0; i < mImageModels.size(); i++) {
                ImageModel tmp = mImageModels.get(i);
                String uri =tmp.getUri();
                if(uri == null)
                    return null;
                try {
                    if (uri.compareTo(targetUri) == 0)
                        return tmp;
                }
                catch(Exception e){
                    Log.d(TAG, e.getMessage());
                }
            }
        }
        return null;

    }
    /**
     * Removes every entry whose uri equals targetUri. The target and every entry uri must be
     * non-null, or compareTo throws a NullPointerException.
     */
    public void remove(String targetUri){
        for(int i = 0; i<mImageModels.size();i++){
            ImageModel tmp = mImageModels.get(i);
            // After a removal, i-- makes the loop look at the same index again, which now holds
            // the next element. For example, with matches at indexes 2 and 3, removing index 2
            // sets i to 1, and the increment brings it back to 2, where the old index 3 now sits.
            if(tmp.getUri().compareTo(targetUri)==0)
                mImageModels.remove(i--);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops observer callbacks, which would otherwise keep editing this activity's list and
        // adapter after it is gone.
        mMediaObserver.stop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        else if (id == R.id.logout) {
            // Goes back to MainActivity and finishes this activity, so Back does not return to the
            // gallery.
            Intent action  = new Intent(GalleryActivity.this, MainActivity.class);
            startActivity(action);
            finish();

        }
        else  if(id == R.id.action_delete) {
            // Each checked entry is removed remotely by its key, as a video or an image depending
            // on its type. mImageModels itself is not changed here.
            FirebaseManager firebaseManager = new FirebaseManager();
            for (ImageModel mModel : mImageModels) {
                if(mModel.getChecked()){
                    if(mModel.isVideo())
                        firebaseManager.removeVideoByKey(mModel.getKey());
                    else if(mModel.isImage())
                        firebaseManager.removeImageByKey(mModel.getKey());
                }
            }
        }
        else  if(id == R.id.action_share) {
            // Only items not yet uploaded (no remote url) are shared
            ArrayList<String> uris = new ArrayList<>();
            // keys and uris are filled together, so index i in both refers to the same model. For
            // example, if three items are checked and one of them already has a url, each list
            // gets two elements.
            ArrayList<String> keys = new ArrayList<>();
            String uri;
            String url;
            for (ImageModel mModel : mImageModels) {
                if(mModel.getChecked()){
                    url   =   mModel.getUrl();
                    if(url== null || url.length()==0) {
                        uri = mModel.getUri();
                        if(uri!=null) {
                            keys.add(mModel.getKey());
                            uris.add(uri);
                        }
                    }
                }
            }

            // When nothing qualifies, no service is started.
            if(uris.size()==0)
                return super.onOptionsItemSelected(item);

            Intent intent = new Intent(this.getApplicationContext(), MainService.class);
            intent.setAction(MainService.ACTION_SHARE);

            // Both arrays are sized from the parallel lists, so MainService receives "keys" and
            // "uri" arrays of equal length.
            String[] myArray = new String[uris.size()];
            String[] myKeys = new String[keys.size()];
            uris.toArray(myArray);
            keys.toArray(myKeys);
            intent.putExtra("keys",myKeys);
            intent.putExtra("uri",myArray);
            this.startService(intent);

        }
        return super.onOptionsItemSelected(item);
     }


    public void onClickImageList(View view) {
        // One column gives the list view.
        mStaggeredGridLayoutManager.setSpanCount(1);
   }

    public void onClickImageTable(View view) {
        // Three columns give the grid view.
        mStaggeredGridLayoutManager.setSpanCount(3);
     }
}
