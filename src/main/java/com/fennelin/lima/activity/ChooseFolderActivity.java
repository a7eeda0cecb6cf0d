/*
 * Lets the user browse to a folder and hands that folder back to the calling activity as its
 * result. onCreate reads item names and source paths from the intent. When source paths are
 * present the activity is in move mode: the choose button starts disabled, and onFolderPathChanged
 * re-enables it through updateChooseButton only for folders that are neither a source's parent nor
 * inside a source. The list fragment in the container supplies the current folder through
 * presenter.getFolder(). On confirm, the chosen path, the source paths and whether a folder was
 * created here go into the result before the activity finishes.
 */
package com.fennelin.lima.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.lima.events.TransferEvent;
import com.fennelin.lima.fragments.ListFileFragment;
import com.fennelin.lima.util.CustomTypefaceSpan;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.VersionUtils;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;

/**
 * An activity letting the user pick a destination folder, e.g. for moving {@link com.fennelin.lima.models.LINode}s.
 */
public class ChooseFolderActivity extends MusicActivity {

    /**
     * Names of the items being placed, used only for the toolbar subtitle; replaced by the
     * intent's list when that extra is present.
     */
    private ArrayList<String> fileNames = new ArrayList<>();

    /**
     * Source paths of the items being moved. It stays empty when the intent has no path extra, so
     * isParent and isInside never match and the result omits original_path.
     */
    private ArrayList<String> originalPaths = new ArrayList<>();

    /**
     * Set once a type-2 file event arrives. It is kept across recreation through
     * onSaveInstanceState and returned to the caller as extra_folder_added.
     */
    private boolean folderAdded = false;

    private Button chooseButton;

    // 1 when paths to move were passed in, 0 otherwise
    private int moveMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_folder);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Names and paths are read from the launching intent on every creation, including after
        // recreation, so only folderAdded has to be saved in the bundle.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("extra_key_file_name")) {
            fileNames = extras.getStringArrayList("extra_key_file_name");
        }
        if (extras != null && extras.containsKey("extra_key_file_path")) {
            originalPaths = extras.getStringArrayList("extra_key_file_path");
            moveMode = 1;
        } else {
            moveMode = 0;
        }

        // On first creation a fresh list fragment rooted at / is added under the tag
        // list_fragment. After recreation the fragment manager has already restored it, so it is
        // looked up by that tag instead of being added a second time.
        if (savedInstanceState == null) {
            presenter = ListFileFragment.newInstance("/");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, presenter, "list_fragment");
            transaction.commit();
        } else {
            presenter = (ListFileFragment) getSupportFragmentManager().findFragmentByTag("list_fragment");
            folderAdded = savedInstanceState.getBoolean("extra_folder_added", false);
        }

        // Empty titles show the choose-folder title with the path header hidden and the lima label
        // as the way back.
        setToolbarTitle("", "");

        chooseButton = (Button) findViewById(R.id.choose_folder);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These are the same rules as updateChooseButton, checked again here so a message
                // can be shown. Each source path is compared: moving /a/b into /a is refused as
                // its current folder, and into /a/b/c as lying inside it.
                if (moveMode == 1) {
                    if (isParent(currentFolderPath(), originalPaths)) {
                        Toast.makeText(ChooseFolderActivity.this, R.string.move_error_same_folder, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (isInside(currentFolderPath(), originalPaths)) {
                        Toast.makeText(ChooseFolderActivity.this, R.string.move_error_move_in_parent, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The result always carries a chosen path: the presenter's current folder, or /
                // when it has none.
                Intent intent = new Intent();
                Bundle data = new Bundle();
                if (presenter.getFolder() != null) {
                    data.putString("choosen_path", presenter.getFolder().getPath());
                } else {
                    data.putString("choosen_path", "/");
                }
                if (!originalPaths.isEmpty()) {
                    data.putStringArrayList("original_path", originalPaths);
                }
                data.putBoolean("extra_folder_added", folderAdded);
                intent.putExtras(data);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        ((ImageView) findViewById(R.id.choose_add_folder)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddFolder();
            }
        });

        // In move mode the button starts disabled and becomes enabled only when
        // onFolderPathChanged reports a folder that passes updateChooseButton.
        if (moveMode == 1) {
            chooseButton.setEnabled(false);
        }

        readPathExtra();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_folder_added", folderAdded);
    }

    @Override
    public void finishWithTransition() {
        // In choose-folder mode a back step moves the fragment up one folder instead of closing;
        // only otherwise does the inherited finish run.
        if (presenter != null && presenter.isChooseFolderMode()) {
            presenter.navigateUp();
        } else {
            super.finishWithTransition();
        }
    }

    @Override
    public View getCoordinatorLayout() {
        return findViewById(R.id.container);
    }

    @Override
    protected void handleFileEvent(TransferEvent event) {
        super.handleFileEvent(event);
        // Only type-2 events set folderAdded, and nothing clears it, so a single such event marks
        // the rest of the session.
        if (event.getType() == 2) {
            folderAdded = true;
        }
    }

    @Override
    public void onFolderPathChanged(String path) {
        // The button is refreshed before rootPath changes, which is safe because
        // updateChooseButton reads the folder from the presenter, not from rootPath.
        super.onFolderPathChanged(path);
        updateChooseButton();
        this.rootPath = path;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the toolbar offers only the home/close button handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closing through the home button finishes without calling setResult, so the
                // caller receives RESULT_CANCELED and no chosen path.
                finish();
                break;
        }

        return true;
    }

    /**
     * The title is always the choose-folder string. The subtitle is the single item's name, or a
     * formatted count when there are several; for example, three names give move_nodes formatted
     * with "3". The header below shows the current path with an arrow from the previous title.
     */
    @Override
    public void setToolbarTitle(final String previousTitle, final String currentPath) {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null && toolbar != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            String actionTitle = getString(R.string.add_to_lima_choose_folder);

            // On JELLY_BEAN_MR2 and later the title is wrapped in a span that applies the bold
            // font over its whole length; older versions get plain text.
            if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                SpannableString spanString = new SpannableString(actionTitle);
                spanString.setSpan(new CustomTypefaceSpan(this, getString(R.string.font_bold)), 0, spanString.length(), 33);
                toolbar.setTitle(spanString);
                getSupportActionBar().setTitle(spanString);
            } else {
                toolbar.setTitle(actionTitle);
                getSupportActionBar().setTitle(actionTitle);
            }

            if (fileNames != null && !fileNames.isEmpty()) {
                String fileName;
                if (fileNames.size() > 1) {
                    fileName = getString(R.string.move_nodes, String.valueOf(fileNames.size()));
                } else {
                    fileName = fileNames.get(0);
                }
                if (fileName != null) {
                    if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                        SpannableString spanString = new SpannableString(fileName);
                        spanString.setSpan(new CustomTypefaceSpan(this, getString(R.string.font_regular)), 0, spanString.length(), 33);
                        toolbar.setSubtitle(spanString);
                        getSupportActionBar().setSubtitle(spanString);
                    } else {
                        toolbar.setSubtitle(fileName);
                        getSupportActionBar().setSubtitle(fileName);
                    }
                }
            }
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_dark);
        }

        TextView titleTV = (TextView) findViewById(R.id.current);
        final TextView previousPathTV = (TextView) findViewById(R.id.previous);
        ImageView arrowView = (ImageView) findViewById(R.id.arrow);

        // The header is hidden when the path is empty or equals the default root or lima label,
        // which covers the initial call with empty strings.
        if (currentPath.isEmpty() || currentPath.equals(getResources().getString(R.string.default_root_path)) || currentPath.equals(getResources().getString(R.string.lima))) {
            // Remove path, we're at home
            if (arrowView != null) arrowView.setVisibility(View.GONE);
            if (titleTV != null) titleTV.setVisibility(View.GONE);
            if (previousPathTV != null) previousPathTV.setVisibility(View.GONE);
        } else {
            if (titleTV != null) titleTV.setText(currentPath);
            if (arrowView != null) arrowView.setVisibility(View.VISIBLE);
            if (titleTV != null) titleTV.setVisibility(View.VISIBLE);
        }

        // Set previous path
        if (previousTitle == null || previousTitle.isEmpty()) {
            // The previous label is made visible in both branches, so after the home case hides
            // it, it shows again, carrying the lima label when no previous title is given.
            if (previousPathTV != null) {
                previousPathTV.setText(getResources().getString(R.string.lima));
                previousPathTV.setVisibility(View.VISIBLE);
            }
        } else {
            if (arrowView != null) arrowView.setVisibility(View.VISIBLE);
            if (previousPathTV != null) {
                previousPathTV.setVisibility(View.VISIBLE);
                previousPathTV.setText(previousTitle);
            }
        }

        if (previousPathTV != null) {
            // Tapping the previous label acts as a back step through finishWithTransition.
            previousPathTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithTransition();
                }
            });
        }
    }

    // Disables the button while the current folder is the source's parent or lies inside the source
    private void updateChooseButton() {
        // Only move mode changes the button; otherwise it keeps its default enabled state.
        if (moveMode == 1) {
            if (isParent(currentFolderPath(), originalPaths)) {
                chooseButton.setEnabled(false);
            } else if (isInside(currentFolderPath(), originalPaths)) {
                chooseButton.setEnabled(false);
            } else {
                chooseButton.setEnabled(true);
            }
        }
    }

    private String currentFolderPath() {
        // Falls back to / when the presenter has no folder, matching the path the confirm handler
        // returns in that case.
        return presenter.getFolder() != null ? presenter.getFolder().getPath() : "/";
    }

    /**
     * True when the parent path that FileUtils derives for any source equals path; with sources
     * /a/b and /c/d, path /c matches on the second.
     */
    private static boolean isParent(String path, ArrayList<String> sources) {
        for (String source : sources) {
            if (FileUtils.getParentPath(source).equals(path)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInside(String path, ArrayList<String> sources) {
        for (String source : sources) {
            // The slash is appended before the prefix test so that siblings sharing a prefix don't
            // match. For source /a/b, path /a/b/c matches but /a/bc does not, and /a/b itself
            // matches through equals.
            if (path.equals(source) || path.startsWith(source.endsWith("/") ? source : source + "/")) {
                return true;
            }
        }
        return false;
    }
}
