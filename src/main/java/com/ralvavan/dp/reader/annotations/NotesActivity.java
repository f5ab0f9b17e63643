/*
 * Hosts the notes screen as a dimmed popup window that shows either the notes for the current page
 * or the note editor directly. The manager, page reference, mode, annotation and metadata arrive
 * as a five-item array from ActivityExtraReference and are handed to each fragment it creates.
 * Picking a note in the list, or the create action, opens NoteDetailsFragment on the back stack.
 * Cancel marks the editor finished so it does not save. Back either pops to the list or closes the
 * activity.
 */
package com.ralvavan.dp.reader.annotations;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.DeviceUtils;

public class NotesActivity extends AppCompatActivity implements NotesListFragment.OnNoteSelectedListener {
    /**
     * Mode values read from the extras. A missing or wrong-sized extras array leaves _mode at 0,
     * which is CREATE_NOTE.
     */
    public static final int CREATE_NOTE = 0;
    public static final int LISTING_NOTES = 1;
    protected AnnotationsManager _manager;
    protected String _currentPageReference;
    private String _metadata;
    protected int _mode;
    protected NoteDetailsFragment _detailsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags and size are set before super.onCreate and setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = getWindow().getAttributes();

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        defaultDisplay.getSize(size);

        // The popup size is the screen minus 10dp on each side. On a non-phone, if that inset size
        // exceeds the 480 by 550 dp cap, the cap is used. Otherwise, and on every phone, the
        // window is MATCH_PARENT. For example, an inset width of 1160px against a cap of 960px
        // gives 960px.
        int sideMargin = 10; //dp
        int popupWidth = size.x - DensityUtils.dpToPx(2 * sideMargin);
        int popupHeight = size.y - DensityUtils.dpToPx(2 * sideMargin);

        int maxPopupWidth = DensityUtils.dpToPx(480); //dp
        int maxPopupHeight = DensityUtils.dpToPx(550); //dp

        boolean phone = DeviceUtils.isPhone(this);

        params.height = (maxPopupHeight < popupHeight && !phone) ? maxPopupHeight : WindowManager.LayoutParams.MATCH_PARENT;
        params.width = (maxPopupWidth < popupWidth && !phone) ? maxPopupWidth : WindowManager.LayoutParams.MATCH_PARENT;


        params.alpha = 1.0f;
        params.dimAmount = 0.5f;

        IAnnotation annotation = null;

        // The array order is fixed: manager, page reference, mode as an Integer, annotation,
        // metadata. Any other length leaves all of these null or zero.
        Object[] extras = ActivityExtraReference.getInstance().getExtras(NotesActivity.class);
        if (extras != null && extras.length == 5) {
            _manager = (AnnotationsManager) extras[0];
            _currentPageReference = (String) extras[1];
            _mode = (int) extras[2];
            annotation = (IAnnotation) extras[3];
            _metadata = (String) extras[4];
        }

        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.afdpreader_activity_notes);

        // Fragments are added only on first creation. After a restore the fragment manager brings
        // back its own fragments.
        if (savedInstanceState == null) {
            NotesListFragment fragment = NotesListFragment.newInstance();
            fragment.setManager(_manager);
            fragment.setPageReference(_currentPageReference);
            // In create mode the list fragment built above is never shown, and the editor opens
            // straight away with the passed annotation.
            if (_mode == LISTING_NOTES)
                getFragmentManager().beginTransaction().replace(AppResources.id.annotations_fragment_container, fragment).commit();
            else
                showDetailsView(annotation);
        }

        getSupportActionBar().setIcon(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getSupportActionBar().setTitle(getResources().getString(AppResources.string.afdpreader_reader));
    }


    @Override
    public void onFragmentInteraction(IAnnotation annotation) {
        showDetailsView(annotation);
    }

    /**
     * A fresh editor is built on each call. It goes on the back stack over the list, with slide
     * animations for both directions.
     */
    private void showDetailsView(IAnnotation annotation) {
        _detailsFragment = NoteDetailsFragment.newInstance();
        _detailsFragment.setPageReference(_currentPageReference);
        _detailsFragment.setMetadata(_metadata);
        _detailsFragment.setManager(_manager);
        _detailsFragment.setAnnotation(annotation);

        getSupportActionBar().setTitle(getResources().getString(AppResources.string.afdpreader_list_of_notes));

        getFragmentManager().beginTransaction()
                .setCustomAnimations(AppResources.anim.fragment_slide_left_enter, AppResources.anim.fragment_slide_left_exit, AppResources.anim.fragment_slide_right_enter, AppResources.anim.fragment_slide_right_exit)
                .addToBackStack(null)
                .replace(AppResources.id.annotations_fragment_container, _detailsFragment)
                .commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Create opens an empty editor. Cancel marks the editor finished so its onDestroy skips
        // saving, then closes the activity. If _detailsFragment is unset, as after a restore, the
        // fragment found in the container is used.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == AppResources.id.action_create) {
            showDetailsView(null);
        } else if (item.getItemId() == AppResources.id.action_cancel) {
            if (_detailsFragment == null)
                _detailsFragment = (NoteDetailsFragment) getFragmentManager().findFragmentById(AppResources.id.annotations_fragment_container);
            _detailsFragment.markFinished();
            finish();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Hides the keyboard only when some view holds focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        getSupportActionBar().setTitle(getResources().getString(AppResources.string.afdpreader_reader));

        // Only listing mode pops back to the list. In create mode back finishes the activity, and
        // the editor saves as it is destroyed.
        if (getFragmentManager().getBackStackEntryCount() > 0 && _mode == LISTING_NOTES) {
            getFragmentManager().popBackStackImmediate();
        } else
            finish();
    }

}
