/*
 * Shows a completion certificate for the product supplied by the host ScrCertificate and can
 * export it as an image. onCreateView reads the locked flag from the arguments and calls
 * bindViews, which fills the logo, name, date and message. When the certificate is unlocked,
 * bindViews also hides the lock overlay and computes the score from local reports.
 * downloadCertificate runs CertificateSaveTask: onPreExecute snapshots the certificate container
 * on the UI thread, doInBackground writes a scaled PNG and starts sharing, and onPostExecute frees
 * the drawing cache and closes the dialog. The host must be a PermissionActivity, and bindViews
 * also needs it to be a ScrCertificate.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.ProductTopicReportController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.MathUtils;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import core.framework.common.logging.Logger;

public class CertificateFragment extends BaseFragment {
    /**
     * Export directory, built once when the class loads from the app temp directory, with a
     * trailing slash so a file name can be appended directly.
     */
    public static final String certificateDirectory = (StoragePaths.getTempDirectory() + "/");
    
    /**
     * Logo target size in pixels, read from dimension resources in onCreateView before bindViews
     * passes it to the Glide override.
     */
    int logoHeight;
    int logoWidth;
    private PermissionActivity hostActivity;
    LoadingProgressDialog progressDialog;
    /**
     * Snapshot of certificateContainer taken in onPreExecute, then used and recycled by
     * saveCertificate; it stays null until a save starts.
     */
    Bitmap certificateBitmap;
    FrameLayout certificateContainer;
    ImageView blockerImage;
    FrameLayout blockerLayout;
    TextView completionDateView;
    View rootView;
    HashMap<Integer, UserReports> userReports;
    TextView conditionView;
    TextView messageView;
    TextView productNameView;
    TextView scoreView;
    /**
     * True while the certificate is locked: the condition text, lock and blocker stay visible and
     * no score is computed.
     */
    boolean showBlocker;
    TextView userNameView;
    /**
     * Running sum of normalized right counts over the chapter trends, added to by loadUserReports.
     */
    float totalScore;
    ArrayList<Trend> trends;
    ImageView lockImage;
    Product product = null;
    CertificateSaveTask saveTask = null;
    
    private String fileName;
    private String fileExtension;
    ImageView logoImage;
    private String productNameText;

    /**
     * Instantiates a new Certificate fragment.
     */
    public CertificateFragment() {
        this.showBlocker = true;
        this.certificateBitmap = null;
        this.totalScore = 0.0f;
        this.trends = new ArrayList<>();
        this.fileExtension = ".png";
        this.productNameText = "-";
        // Joined with fileExtension into the export name, so every save writes the same path in
        // certificateDirectory.
        this.fileName = "Utter_certificate";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host is a PermissionActivity.
        this.hostActivity = (PermissionActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.frg_certificate, null);
        // getArguments must be non-null here; a missing key counts as locked.
        this.showBlocker = getArguments().getBoolean(ScrCertificate.isLockedExtraKey, true);
        DownloadManager downloadManager = (DownloadManager) this.hostActivity.getSystemService("download");
        // getDimension returns pixels as a float, and the cast truncates it, so 120.7 becomes 120.
        this.logoWidth = (int) getActivity().getResources().getDimension(R.dimen.slingLogoDimensCertificateWidth);
        this.logoHeight = (int) getActivity().getResources().getDimension(R.dimen.slingLogoDimensCertificateHeight);
        // bindViews needs rootView and both logo sizes, so it runs only after they are set.
        this.bindViews();
        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgCertificate");
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvent.Builder screenEvent = new AnalyticsEvent.Builder();
        screenEvent.setScreenName(getString(R.string.anl_scr_certificate));
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgCertificate", screenEvent.build());
    }

    /**
     * Scales bm to exactly newWidth by newHeight with separate factors, so the aspect ratio can
     * change. For example, width 1080 and height 720 scaled to 540 by 540 give scaleWidth 0.5 and
     * scaleHeight 0.75. Note that height comes before width in the parameters.
     */
    public Bitmap scaleBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / ((float) width);
        float scaleHeight = ((float) newHeight) / ((float) height);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    /**
     * Loads the local reports, keyed by trend id, and the product's chapter trends. It then sums
     * getRightCountNormalized over each trend that has a report and divides by the number of
     * reports. For example, trends 1, 2 and 3 with reports 7.0 and 8.0 for trends 1 and 2 give
     * 15.0 / 2 = 7.5, shown as "7.5 /10". If the reports are null or empty, or there are no
     * trends, scoreView keeps its layout text.
     */
    public void loadUserReports() {
        this.userReports = ProductTopicReportController.getInstance().getLocalReports(this.product.getProductId());
        this.trends = CatalogueController.getInstance().getChapterTrends(this.product.getProductId());
        if (!(this.userReports == null || this.userReports.isEmpty() || this.trends.isEmpty())) {
            for (Trend trend : this.trends) {
                if (this.userReports.get(Integer.valueOf(trend.getTrendId())) != null) {
                    this.totalScore += this.userReports.get(Integer.valueOf(trend.getTrendId())).getRightCountNormalized();
                }
            }
            float avg = this.totalScore / ((float) this.userReports.size());
            Logger.log(Log.DEBUG, "FrgCertificate", "getUserReport " + avg + " " + this.userReports.size() + " " + this.totalScore + " " + this.trends.size());
            // A negative average shows the default score label instead of a number.
            if (avg < 0.0f) {
                this.scoreView.setText(R.string.lbl_certificate_default_score);
            } else {
                // The average goes through MathUtils.round with one place and then
                // UiUtils.formatFloat before the " /10" suffix.
                this.scoreView.setText(String.format("%s /10", new Object[]{UiUtils.formatFloat(MathUtils.round(avg, 1))}));
            }
        }
    }

    /**
     * Splits the export across threads: the snapshot and dialog on the UI thread, the file work in
     * the background and the cleanup back on the UI thread. An AsyncTask runs only once, so
     * downloadCertificate makes a new one for each export.
     */
    class CertificateSaveTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread and reads the bitmap captured in onPreExecute.
            CertificateFragment.this.saveCertificate();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Releases the drawing cache built in onPreExecute; saveCertificate's finally block
            // has already recycled the bitmap.
            CertificateFragment.this.certificateContainer.destroyDrawingCache();
            CertificateFragment.this.progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Render the certificate on a white background for the snapshot
            certificateContainer.setBackgroundColor(getResources().getColor(R.color.white));
            // The cache is built here on the UI thread, before doInBackground starts, so the
            // background step only reads a finished bitmap.
            certificateContainer.setDrawingCacheEnabled(true);
            certificateContainer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            certificateContainer.buildDrawingCache();
            certificateBitmap = certificateContainer.getDrawingCache();
            // Restores the transparent background once the bitmap is captured, so only the
            // snapshot is white.
            certificateContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            progressDialog = new LoadingProgressDialog(hostActivity);
            progressDialog.setMessage(getActivity().getString(R.string.lbl_downloading_certificate));
            // The dialog can't be dismissed by back or by an outside touch, so it stays until
            // onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    void bindViews() {

        // The cast needs the host to be a ScrCertificate; product must be non-null, since its name
        // and URLs are read below.
        this.product = ((ScrCertificate)this.hostActivity).getProduct();
        this.productNameText = this.product.getProductName();
        UserSessionManager.getInstance().getUserName();

        this.blockerImage = (ImageView) this.rootView.findViewById(R.id.ivCertificateBlocker);
        this.lockImage = (ImageView) this.rootView.findViewById(R.id.ivCertificateLock);
        this.logoImage = (ImageView) this.rootView.findViewById(R.id.ivSlingLogoCertificate);

        String logoUrl = "";
        // A null logo URL is treated as empty, so the trim below never sees null.
        if (this.product.getLogoURL() != null) logoUrl = this.product.getLogoURL();

        if(!StringUtils.isEmpty(logoUrl.trim())) {
            // Glide crops the logo to a circle at logoWidth by logoHeight and shows the bundled
            // certificate logo until the image arrives; a blank URL skips loading and sets that
            // drawable directly.
            Glide.with(this.hostActivity).load(logoUrl)
                    .apply(new RequestOptions()
                            .circleCrop()
                            .override(this.logoWidth, this.logoHeight)
                            .placeholder(R.drawable.certificate_logo)
                    )
                    .into(this.logoImage);
        } else {
            this.logoImage.setImageResource(R.drawable.certificate_logo);
        }

        this.blockerLayout = (FrameLayout) this.rootView.findViewById(R.id.flCertificateBlocker);
        this.certificateContainer = (FrameLayout) this.rootView.findViewById(R.id.flCertificateContainer);

        this.conditionView = (TextView) this.rootView.findViewById(R.id.tvCertificateCondition);
        this.userNameView = (TextView) this.rootView.findViewById(R.id.tvCertificateUserName);
        this.productNameView = (TextView) this.rootView.findViewById(R.id.tvCertificateProductName);
        this.scoreView = (TextView) this.rootView.findViewById(R.id.tvCertificateScore);
        this.completionDateView = (TextView) this.rootView.findViewById(R.id.tvCertificateCompletionDate);

        // The date is the current time at bind, formatted as a two-digit day, abbreviated month
        // and four-digit year, after the localized label.
        this.completionDateView.setText(this.hostActivity.getString(R.string.lbl_certificate_date) + TimeUtils.formatMillis("dd MMM yyyy", TimeUtils.now()));
        this.productNameView.setText(this.productNameText);

        this.messageView = (TextView) this.rootView.findViewById(R.id.tvMessage);
        // The message text comes from the product's thumbnail URL field and is hidden when that
        // value is null or blank.
        if (this.product.getThumbnailURL() !=null && !StringUtils.isEmpty(this.product.getThumbnailURL().trim())) {
            this.messageView.setVisibility(View.VISIBLE);
            this.messageView.setText(this.product.getThumbnailURL());
        } else {
            messageView.setVisibility(View.GONE);
        }

        if (this.showBlocker) {
            this.conditionView.setVisibility(View.VISIBLE);
            this.lockImage.setVisibility(View.VISIBLE);
            this.blockerImage.setVisibility(View.VISIBLE);
        } else {
            // Unlocked case: the lock elements are hidden and the score is computed;
            // loadUserReports replaces this empty map with the stored reports.
            this.userReports = new HashMap<>();
            this.conditionView.setVisibility(View.GONE);
            this.lockImage.setVisibility(View.GONE);
            this.blockerImage.setVisibility(View.GONE);
            loadUserReports();
        }
        // The name is set only when a user record exists and has a non-empty full name; otherwise
        // the layout's own text and color stay.
        UtterUser user = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());
        if (user != null) {
            String userFullName = user.getFullName();
            if (!StringUtils.isEmpty(userFullName)) {
                this.userNameView.setText(userFullName);
                this.userNameView.setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Deletes any earlier file at the export path and creates a new one. On success it writes the
     * bitmap, scaled to the screenshot size from integer resources, as a PNG and passes the path
     * to UiUtils.shareImage. If the file can't be created, a generic error toast is shown, and
     * exceptions are only logged. The finally block recycles certificateBitmap in every case, so a
     * new snapshot is needed for each save.
     */
    public void saveCertificate() {
        try {
            String mPath = certificateDirectory + this.fileName + this.fileExtension;
            Logger.log(Log.DEBUG, "FrgCertificate", "saveCertificate deleted existing file " + FileUtils.deleteFile(mPath));
            boolean operationStatus = FileUtils.createFile(mPath);
            Logger.log(Log.DEBUG, "FrgCertificate", "saveCertificate created new file " + operationStatus);
            if (operationStatus) {
                int screenshotHeight = getResources().getInteger(R.integer.screenshot_height);
                int screenShotWidth = getResources().getInteger(R.integer.screenshot_width);
                // try-with-resources closes the stream before sharing, so the file is complete
                // when shareImage reads the path.
                try (FileOutputStream out = new FileOutputStream(mPath)) {
                    // Height comes before width, as scaleBitmap expects; PNG is lossless, so the
                    // quality value of 100 is ignored.
                    scaleBitmap(this.certificateBitmap, screenshotHeight, screenShotWidth).compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                }
                UiUtils.shareImage(this.hostActivity, mPath);
                return;
            }
            UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
        } catch (Exception ex) {
            Logger.log(Log.DEBUG, "FrgCertificate", "saveCertificate Exception " + ex.getMessage());
        } finally {
            this.certificateBitmap.recycle();
        }
    }

    /**
     * AsyncTask.execute must be called on the UI thread, and onPreExecute reads
     * certificateContainer, so the view must already be bound.
     */
    public void downloadCertificate() {
        this.saveTask = new CertificateSaveTask();
        this.saveTask.execute(new Void[0]);
    }
}
