/*
 * Shows the images found under the app's sling_collection/images directory in a grid and lets the
 * user open one in a preview or, when the host screen came from chat, caption and send it.
 * setupViews lists the paths into imagePaths, and the adapter serves each cell from the path-keyed
 * LRU cache or starts a ThumbnailTask that an AsyncDrawable placeholder ties to that cell. The add
 * button starts the camera with a timestamp path; a successful capture is media-scanned and the
 * grid reloaded, and a cancelled one is deleted. Pull-to-refresh starts a media index task and
 * listens on channel 13 until event 64 arrives. onAttach must supply a ScrCollection before
 * onCreateView runs.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CollectionController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.ui.utils.ChatMessageSender;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.UiUtils;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CollectionImagesFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, EventListener {
    private View rootView;
    /**
     * loadImagePaths replaces this list whole, and the adapter, thumbnail tasks and click handler
     * all index into it by grid position, so a position means something only against the list
     * current when it was taken.
     */
    private ArrayList<String> imagePaths;
    private GridView gridView;
    /**
     * Set in onAttach and read for fromChat, sessionId, the content resolver and the layout
     * inflater.
     */
    private ScrCollection collectionActivity;

    private SwipeRefreshLayout refreshLayout;

    private ImageView addImageButton;
    /**
     * Output path handed to the camera; it is saved in onSaveInstanceState and restored in
     * onCreate so onActivityResult can still scan or delete that file after the fragment is
     * recreated.
     */
    private String currentImagePath = null;

    /**
     * Written by the media scanner callback; only its null check decides whether the grid is
     * refreshed.
     */
    private Uri scanUri;
    private ContentResolver contentResolver;

    private ImageGridAdapter imageAdapter;

    /**
     * Keyed by file path and created in setupViews, so getCachedBitmap and cacheBitmap work only
     * after the view is built.
     */
    private LruCache<String, Bitmap> memoryCache;

    public CollectionImagesFragment() {
        CollectionController.getInstance();
        contentResolver = CollectionController.contentResolver;
    }

    /**
     * Opens caption screen for image if it is launched from chat
     */
    private void openCaptionScreen(String path) {
        // Request code 3 routes the result to the caption branch of onActivityResult; the same
        // path is sent as both the original and the compressed image.
        Intent intent = new Intent(getActivity(), ScrAddCaption.class);
        intent.putExtra("EXTRA_IMAGE_PATH", path);
        intent.putExtra("EXTRA_COMPRESSED_IMAGE_PATH", path);
        startActivityForResult(intent, 3);
    }

    /**
     * Scans the newly added image
     */

    private void scanNewImage() {
        // The scan completion callback is not bound to the UI thread, so all grid work is posted
        // to the main looper below.
        MediaScannerConnection.scanFile(UtterApp.appContext,
                new String[]{currentImagePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {
                        // The scanner's reported path replaces the one given to the camera.
                        currentImagePath = path;
                        scanUri = uri;

                        // A null Uri means the scan did not index the file, and the grid is left
                        // unchanged.
                        if (scanUri != null) {

                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The returned bitmap is not kept; an exception here is
                                        // printed and the refresh below still runs.
                                        loadThumbnail(currentImagePath);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // refreshGrid reloads the path list before the adapter
                                    // redraws, and the scroll to position 0 runs after it.
                                    imageAdapter.notifyDataSetInvalidated();
                                    refreshGrid();
                                    gridView.smoothScrollToPosition(0);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Decodes one cell's thumbnail off the UI thread; position stays -1 until doInBackground runs,
     * which cancelPotentialWork treats as work that does not match any cell.
     */
    class ThumbnailTask extends AsyncTask<Integer, Void, Bitmap> {
        int position = -1;

        public ThumbnailTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewRef = new WeakReference<ImageView>(imageView);
            this.imageView = imageView;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Stored so cancelPotentialWork can tell whether this task already serves the position
            // a recycled view is being bound to.
            position = params[0];
            // A position past the end, for example after a reload shrank the list, yields null and
            // the grey fallback in onPostExecute.
            if (imagePaths == null || imagePaths.size() <= position)
                return null;

            String path = imagePaths.get(position);
            if (!FileUtils.fileExists(path))
                return null;

            Bitmap second = null;
            int size = calculateColumnWidth();

            // The MediaStore MINI_KIND thumbnail is tried first; only if it is null is the file
            // itself decoded to a square of one column width.
            second = MediaUtils.getImageThumbnail(collectionActivity.getContentResolver(), path, MediaStore.Images.Thumbnails.MINI_KIND);
            if (second == null)
                second = ImageUtils.decodeBitmap(path, size, size);

            if (second == null) {
                return null;
            }
            // Cached before delivery, so a later getView for this path hits the cache even if this
            // cell's view was recycled meanwhile.
            cacheBitmap(path, second);
            return second;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task delivers no bitmap, so it can only reach the grey branch.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                final ThumbnailTask bitmapWorkerTask = getThumbnailTask(imageView);
                // The bitmap is applied only while the view's AsyncDrawable still points to this
                // task, so a recycled view is not given another position's image.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            } else if (getThumbnailTask(imageView) == this) {
                imageView.setImageResource(R.color.grey_1);
            }
        }

        private final WeakReference<ImageView> imageViewRef;
        ImageView imageView;
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress.
     * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
     * required, and makes sure that only the last started worker task can bind its result.
     */
    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak so the placeholder drawable does not keep a finished or cancelled task reachable.
         */
        private final WeakReference<ThumbnailTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             ThumbnailTask bitmapWorkerTask) {
            super(res, bitmap);
            taskRef = new WeakReference<ThumbnailTask>(bitmapWorkerTask);
        }

        public ThumbnailTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Returns true when the caller should start a new task. Example: a view bound to a task for
     * position 5 asked for 5 returns false and keeps it; asked for 7 it cancels that task with
     * interruption and returns true.
     */
    public static boolean cancelPotentialWork(int position, ImageView imageView) {
        final ThumbnailTask bitmapWorkerTask = getThumbnailTask(imageView);

        if (bitmapWorkerTask != null) {
            final int bitmapData = bitmapWorkerTask.position;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == -1 || bitmapData != position) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * Undoes startEventListening; called when event 64 arrives, when the tab is hidden and on
     * detach.
     */
    private void stopEventListening() {
        EventCenter.getInstance().getChannel(13).unregister(this);
    }

    /**
     * Undoes startImageListening and is called from onDestroyView.
     */
    private void stopImageListening() {
        EventCenter.getInstance().getChannel(8).unregister(this);
    }

    /**
     * Null when the view shows a plain bitmap or the task behind its AsyncDrawable has been
     * collected.
     */
    private static ThumbnailTask getThumbnailTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Calculates the column width depending on screen size so that layout looks consistent
     * for different device screen sizes.
     */
    private int calculateColumnWidth() {
        // Example: 1080 px wide, spacing 8, padding 16, 3 columns gives usableWidth =
        // 1080 - (8*2 + 2*16) = 1032, so each column is 344 px.
        int screenSize = UiUtils.getScreenSize().x;
        float spacing = UtterApp.appContext.getResources().getDimension(R.dimen.collection_grid_cell_vertical_space);
        float padding = UtterApp.appContext.getResources().getDimension(R.dimen.collection_grid_cell_padding);
        float columns = UtterApp.appContext.getResources().getInteger(R.integer.collection_grid_number_of_columns);
        float usableWidth = screenSize - (spacing * (columns - 1) + 2 * padding);
        // The cast truncates, so a usable width of 1033 px over 3 columns gives 344, not 344.33.
        return (int) (usableWidth / columns);
    }

    /**
     * Hide the component in case of no item in the grid
     */
    private void updateEmptyView() {
        // With no images, a spinner shows while the IS_COLLECTION_IMAGES_DOWNLOADED setting is
        // false, and the no-images message once it is true.
        if (imagePaths == null || imagePaths.size() == 0) {
            rootView.findViewById(R.id.llEmptyList).setVisibility(View.VISIBLE);
            TextView tvNoGroups = (TextView) rootView.findViewById(R.id.tvNoImages);
            ProgressBar ivLoadingList = (ProgressBar) rootView.findViewById(R.id.ivLoadingList);
            if (!SettingsManager.getInstance().getBoolean("IS_COLLECTION_IMAGES_DOWNLOADED", false)) {
                ivLoadingList.setVisibility(View.VISIBLE);
                tvNoGroups.setVisibility(View.GONE);
            } else {
                ivLoadingList.setVisibility(View.GONE);
                tvNoGroups.setVisibility(View.VISIBLE);
                tvNoGroups.setText(R.string.msg_no_coll_image_added);
            }
        } else {
            rootView.findViewById(R.id.llEmptyList).setVisibility(View.GONE);
        }
    }

    /**
     * Listening on channel 13 lasts only from a pull-to-refresh until event 64, a hidden tab or
     * detach.
     */
    private void startEventListening() {
        EventCenter.getInstance().getChannel(13).register(this, 100);
    }
    /**
     * Channel 8 is listened to from onCreateView until onDestroyView.
     */
    private void startImageListening() {
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }

    public static Fragment newInstance() {
        return new CollectionImagesFragment();
    }

    private void loadImagePaths() {
        imagePaths = new ArrayList<>();
        // The list returned by listMediaPaths, not the fresh one passed in, becomes imagePaths.
        imagePaths = StoragePaths.listMediaPaths(StoragePaths.getAppDir()
                        + File.separator + "sling_collection" + File.separator + "images",
                imagePaths);
    }

    /**
     * The empty view is updated last so its visibility matches the reloaded list.
     */
    private void refreshGrid() {
        loadImagePaths();
        if (imageAdapter != null)
            imageAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void setAddButtonVisible(boolean isVisible) {
        addImageButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The preview gets the whole path list and the tapped index, and no result is expected back.
     */
    private void openImagePreview(String path, int position) {
        Intent intent = new Intent(getActivity(), ScrImagePreview.class);
        intent.putStringArrayListExtra("EXTRA_IMAGES_PATHS_LIST", imagePaths);
        intent.putExtra("EXTRA_POSITION", position);
        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3: {
                    // Case 3 is the caption screen: its returned image path and caption are sent
                    // as a media message of type 3 to the host's session, after which the host
                    // activity is finished.
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        Session session = ChatConversationManager.getInstance().getSession(collectionActivity.sessionId);
                        ChatMessageSender.getInstance().sendMediaMessage(
                                collectionActivity.sessionId,
                                bundle.getString("EXTRA_IMAGE_PATH"),
                                bundle.getString("EXTRA_CAPTION"),
                                3,
                                ChatMessageSender.getFromId(session),
                                ChatMessageSender.getToId(session));
                        // This fragment is itself registered on channel 8; in its own eventNotify,
                        // value 25 reaches the default branch.
                        EventLogger.notifyEvent(8, 25, null);

                        collectionActivity.finish();
                    }
                    break;
                }
                case 100: {
                    // Case 100 is the camera; the new file is scanned before the grid reloads.
                    scanNewImage();
                    break;
                }
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled capture deletes the file at currentImagePath, which relies on that field
            // having been restored after any recreation.
            if (requestCode == 100) {
                File file = new File(currentImagePath);
                file.delete();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            currentImagePath = savedInstanceState.getString("currentImagePath");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentImagePath", currentImagePath);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ScrCollection; any other activity fails this cast.
        collectionActivity = (ScrCollection) activity;
    }

    /**
     * Get cached bitmap for provided identifying path.
     *
     * @return cached bitmap.
     */
    public Bitmap getCachedBitmap(String path) {
        // Returns null on a cache miss.
        return memoryCache.get(path);
    }

    /**
     * Looks up the MediaStore _ID whose DATA column equals the path in
     * CollectionController.imagesUri and returns the controller's thumbnail for that id; null when
     * the query returns no cursor or no row. The cursor is closed on both paths.
     */
    public Bitmap loadThumbnail(String path) {
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = new String[]{path};
        String[] projection = {MediaStore.Images.Media._ID};

        Cursor cursor = contentResolver.query(CollectionController.imagesUri,
                projection,
                selection,
                selectionArgs,
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int imageWidth = cursor.getColumnIndex(MediaStore.Images.Media._ID);

                int thumbID = cursor.getInt(imageWidth);
                cursor.close();

                return CollectionController.getImageThumbnail(thumbID);
            }
            cursor.close();
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupViews reads collectionActivity, so onAttach must already have run.
        rootView = inflater.inflate(R.layout.frg_collection_images, null);
        setupViews();
        // Event 8 listening stops in onDestroyView().
        startImageListening();
        return rootView;
    }

    void setupViews() {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srlRefreshGallery);
        // A pull starts the media index task, disables further pulls and listens for its
        // completion; the event 64 branch of eventNotify re-enables the layout.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CollectionController.getInstance().startMediaIndexTask();
                refreshLayout.setEnabled(false);
                startEventListening();
            }
        });
        addImageButton = (ImageView) rootView.findViewById(R.id.ivAddImage);
        // From chat the add button is hidden and gets no click listener.
        if (collectionActivity.fromChat)
            setAddButtonVisible(false);
        else
            addImageButton.setOnClickListener(this);

        gridView = (GridView) rootView.findViewById(R.id.gvImages);
        // The grid column width matches the square size given to each thumbnail in getView.
        gridView.setColumnWidth(calculateColumnWidth());
        loadImagePaths();
        imageAdapter = new ImageGridAdapter();
        // The cache is created before setAdapter so the first getView calls can use it.
        memoryCache = UiUtils.createBitmapCache();
        // set grid view adapter
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(this);
        updateEmptyView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopImageListening();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopEventListening();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible only logs an analytics event; becoming hidden stops refresh listening
        // and resets the spinner, with a null check because this can run before onCreateView.
        if (isVisibleToUser) {
            // Images Tab selection event
            String label = getString(R.string.anl_images_tab_selected);
            AnalyticsEvent event = new AnalyticsEvent.Builder("Collections",
                    "ACTION_TAB_SELECTED", label).build();
            AnalyticsHelper.getInstance().sendEvent(event);
        } else {
            stopEventListening();
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
            }
        }
    }

    @Override
    public int eventNotify(int what, Object message) {
        switch (what) {
            // On the main thread this reloads the grid, ends the spinner and stops channel 13
            // listening, so each pull waits for one completion event.
            case 64: {
                Logger.log(Log.INFO, "FrgCollectionImages", "eventNotify(): COLLECTION_IMAGE_REFRESHED");

                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshGrid();
                        refreshLayout.setRefreshing(false);
                        refreshLayout.setEnabled(true);
                        stopEventListening();
                    }
                });
                return 1;
            }
            case 104: {
                Logger.log(Log.INFO, "FrgCollectionImages", "eventNotify(): DOWNLOADED_COLLECTIONS");
                // The message must be an Integer; a null or other type fails at this unboxing
                // cast.
                int data = (int) message;
                // Only value 1 reloads the image grid on the UI thread; other values just return
                // 2.
                if (data == 1) {
                    Logger.log(Log.INFO, "FrgCollectionImages", "eventNotify(): DOWNLOADED_COLLECTIONS: COLLECTION_IMAGES");
                    collectionActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadImagePaths();
                            refreshGrid();
                        }
                    });
                }
            }
            return 2;
            default:
                return 3;
        }
    }

    @Override
    public void onClick(View v) {
        // The capture path is the current time in milliseconds, with no extension, inside
        // MyCollectionImages, which is created if absent; request code 100 sends the result to the
        // camera branch of onActivityResult.
        if (v.getId() == R.id.ivAddImage) {
            Intent intent = new Intent(getActivity(), ScrCameraPreview.class);

            String baseDirPath = StoragePaths.getAppDir() +
                    File.separator + "sling_collection" +
                    File.separator + "images" +
                    File.separator + "MyCollectionImages";
            File baseDir = new File(baseDirPath);

            if (!baseDir.exists())
                baseDir.mkdirs();

            // Temporarily store the captured picture in the mobile storage
            currentImagePath = baseDirPath +
                    File.separator + System.currentTimeMillis();

            intent.putExtra("EXTRA_IMAGE_PATH", currentImagePath);

            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A missing file or an empty list shows a toast instead of opening anything.
        if (imagePaths != null && imagePaths.size() > 0) {
            String path = imagePaths.get(position);
            if (!new File(path).exists()) {
                UiUtils.showToastWithGravity(getString(R.string.msg_file_does_not_exist), Toast.LENGTH_SHORT, Gravity.CENTER);
                return;
            }
            if (collectionActivity.fromChat) {
                // File.length() is in bytes; images over ImageUtils.MAX_FILE_SIZE are not offered
                // for sending.
                if (new File(path).length() > ImageUtils.MAX_FILE_SIZE) {
                    collectionActivity.showFileTooLargeDialog();
                } else {
                    openCaptionScreen(path);
                }
            } else {
                openImagePreview(path, position);
            }
        } else {
            UiUtils.showToastResourceWithGravity(R.string.msg_file_does_not_exist, Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    /**
     * Add provided bitmap to cache.
     *
     * @param path identifying path.
     * @param bitmap provide to cache.
     */
    public void cacheBitmap(String path, Bitmap bitmap) {
        // The first bitmap cached for a path is kept; later ones for the same path are ignored.
        if(getCachedBitmap(path) == null) {
            memoryCache.put(path, bitmap);
        }
    }

    /**
     * Images grid adapter
     */
    public class ImageGridAdapter extends BaseAdapter {

        public ImageGridAdapter() {
            ScrCollection activity = collectionActivity;
        }

        @Override
        public int getCount() {
            return imagePaths == null ? 0 : imagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) collectionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.image_grid_item, null);
            } else view = convertView;

            ImageView mImage = (ImageView) view.findViewById(R.id.ivImage);
            // Each bind sets the cell to a square of one column width.
            mImage.getLayoutParams().width = calculateColumnWidth();
            mImage.getLayoutParams().height = calculateColumnWidth();
            mImage.requestLayout();

            // A cache hit is shown at once; otherwise a new task starts only if the view is not
            // already working on this position.
            if (imagePaths.size() > 0) {
                String path = imagePaths.get(position);
                Bitmap bitmap = getCachedBitmap(path);

                if (bitmap != null) {
                    mImage.setImageBitmap(bitmap);
                }
                else if(cancelPotentialWork(position, mImage)) {
                    ThumbnailTask task = new ThumbnailTask(mImage);
                    Bitmap b = BitmapFactory.decodeResource(CollectionImagesFragment.this.getResources(), R.drawable.collection_images_placeholder);
                    AsyncDrawable asyncDrawable = new AsyncDrawable(CollectionImagesFragment.this.getResources(), b, task);
                    // The placeholder naming the task is set before execute, so the view already
                    // points to this task when cancelPotentialWork or onPostExecute checks it.
                    mImage.setImageDrawable(asyncDrawable);
                    task.execute(position);
                }
            }

            return view;
        }
    }
}
