/*
 * Receives content shared from other apps through ACTION_SEND or ACTION_SEND_MULTIPLE intents and
 * hands it to LIUploadIntentService for upload into a chosen folder. onCreate builds the views,
 * fills the uris and fileNames lists from the intent extras, and only then calls updateTitleMode,
 * which reads those lists to prefill a single title or show the joined names. A single shared item
 * is either a stream uri or plain text (isText), and startUpload chooses the service entry point
 * from that flag and from whether a filesystem path could be resolved. The destination starts at
 * the root path "/" and is replaced by the result of ChooseFolderActivity, while certain transfer
 * event types reported through handleFileEvent close the screen.
 */
package com.fennelin.lima.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.lima.events.TransferEvent;
import com.fennelin.lima.service.LIUploadIntentService;
import com.fennelin.lima.util.BitmapUtils;
import com.fennelin.lima.util.CustomTypefaceSpan;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.VersionUtils;
import com.fennelin.lima.views.FontView.EditTextViewFont;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;

public class AddFileActivity extends BaseActivity {
    //if true activity it will receive several files to upload
    private boolean multiple = false;

    //List with files to import
    private ArrayList<Uri> uris;
    /**
     * Display names in the same order as uris, so fileNames.get(i) names uris.get(i); in single
     * mode it holds at most one name and it is also passed to the folder chooser.
     */
    private ArrayList<String> fileNames;

    //Path used to import the file
    private String folderPath = "/";

    //Uploading
    private ProgressBar progressBar;
    /**
     * Editable name for a single upload; hidden in multiple mode, where multipleTitleView shows
     * the joined names instead.
     */
    private EditTextViewFont titleInput;
    private TextView multipleTitleView;
    private TextView folderView;
    private TextView titleLabel;
    private Button cancelButton;
    private Button addButton;

    //Text Uri
    private boolean isText = false;
    /**
     * Body of shared text when no stream uri arrived; it can end up null when the intent has no
     * text at all.
     */
    private String sharedText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_file);

        // Views must exist before updateTitleMode runs below, since that method writes into them.
        setupViews();

        Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        final String action = intent.getAction();

        // Both lists are created before reading extras because readSendExtras adds into them,
        // while readStreamExtras replaces uris with the list from the intent.
        uris = new ArrayList<>();
        fileNames = new ArrayList<>();

        // Any other action leaves both lists empty and multiple false, so the single-item layout
        // shows with the add button disabled.
        if (Intent.ACTION_SEND.equals(action)) {
            multiple = false;
            readSendExtras(extras);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            multiple = true;
            readStreamExtras(extras);
        }

        updateTitleMode(multiple);
    }

    @Override
    protected void handleFileEvent(TransferEvent event) {
        // Event types 1, 111 and -1 finish the activity; every other type is ignored here.
        if (event.getType() == 1
                || event.getType() == 111) {
            finish();
        }
        if (event.getType() == -1) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 matches the folder chooser launched from folderView in setupViews; a
        // missing or empty "choosen_path" keeps the current folder.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            String uri = bundle.getString("choosen_path");
            if(uri != null && !uri.isEmpty()) {
                folderPath = uri;
                folderView.setText(FileUtils.getFileName(folderPath));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the toolbar menu stays empty.
        return true;
    }

    /**
     * Multiple mode sends every uri in one call, while single mode needs a non-empty title,
     * resolves the first uri to a filesystem path and asks for confirmation when the title has no
     * extension. The progress state is switched on at the end for every path except an empty
     * title, even while the confirmation dialog is still open, and cancelling or answering no
     * restores the buttons.
     */
    private void upload() {
        if (multiple) {
            LIUploadIntentService.startUploadMultiple(AddFileActivity.this, uris, folderPath, true);
        } else {
            final String title = titleInput.getText().toString();
            if (!title.isEmpty()) {
                String fileUriLima = null;
                // A failed path lookup is only logged and leaves fileName null, which makes
                // startUpload fall back to the uri-based upload.
                try {
                    fileUriLima = BitmapUtils.getRealPath(AddFileActivity.this, uris.get(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String fileName = fileUriLima;

                String extension = FileUtils.getFileExtension(title);
                // A title for which FileUtils reports no extension opens a dialog; the positive
                // button uploads under the title exactly as typed.
                if(extension == null || extension.isEmpty()){
                    new AlertDialog.Builder(this)
                            .setTitle(
                                    getString(R.string.dialog_add_file_error_extension_title))
                            .setMessage(getString(R.string.dialog_add_file_error_extension_title_message))
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    setUploading(false);
                                }
                            })
                            .setNegativeButton(getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                            dismissDownloadDialog();
                                            setUploading(false);
                                        }
                                    })
                            .setPositiveButton(getString(R.string.dialog_add_file_error_extension_positive),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                            startUpload(title, fileName);
                                        }
                                    }).create().show();
                }else{
                    startUpload(title, fileName);
                }
            } else {
                // Returning here skips setUploading, so the buttons stay visible for the user to
                // correct the name.
                titleInput.setError(getString(R.string.error_filename_empty));
                return;
            }
        }
        setUploading(true);
    }

    /**
     * Derives one display name per uri in list order; a missing EXTRA_STREAM list shows an error
     * toast and finishes the activity.
     */
    private void readStreamExtras(Bundle extras) {
        uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
        if (uris != null) {
            for (Uri uri : uris) {
                fileNames.add(BitmapUtils.getFileName(this,uri));
            }
        } else {
            Toast.makeText(this,getString(R.string.error_importing_file),Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * A stream uri makes this a file upload; without one, the subject and text extras turn it into
     * a text upload. Null extras leave both lists empty and isText false.
     */
    private void readSendExtras(Bundle extras) {
        if (extras != null) {
            Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);

            if (uri != null) {
                // Stored at index 0 because upload and startUpload read only uris.get(0) in single
                // mode.
                uris.add(0,uri);
                Logger.log(3, "AddFileActivity", uris.toString());
                try {
                    // A failing name lookup shows the import error toast and finishes the
                    // activity.
                    fileNames.add(BitmapUtils.getFileName(this, uris.get(0)));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this,getString(R.string.error_importing_file),Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                CharSequence subjectText = extras.getCharSequence(Intent.EXTRA_SUBJECT);
                String subject = subjectText != null ? subjectText.toString() : null;
                CharSequence text = extras.getCharSequence(Intent.EXTRA_TEXT);
                sharedText = text != null ? text.toString() : null;

                // A non-empty subject becomes the suggested file name; without one fileNames stays
                // empty and updateTitleMode disables the add button until the user types a name.
                if (subject != null && !subject.isEmpty()) {
                    fileNames.add(BitmapUtils.buildTextFileName(this, subject));
                }

                if (sharedText == null || sharedText.isEmpty()) {
                    // The HTML text extra is only tried when isSdkAtLeast(17) holds, and only if
                    // the plain text was null or empty.
                    if (VersionUtils.isSdkAtLeast(17)) {
                        sharedText = (String) extras.get(Intent.EXTRA_HTML_TEXT);
                    }
                }
                // Set even when no text was found, so startUpload always takes the content path
                // for this intent.
                isText = true;
            }
        }
    }

    private void setupViews() {
        Toolbar mActionBarToolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);

        // The bold typeface span covers the whole title, from 0 to its length.
        SpannableString title = new SpannableString(getString(R.string.add_a_file));
        title.setSpan(new CustomTypefaceSpan(this, getString(R.string.font_bold)), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (mActionBarToolbar != null) {
            mActionBarToolbar.setTitle(title);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        titleLabel = (TextView) findViewById(R.id.document_title_label);
        titleInput = (EditTextViewFont) findViewById(R.id.document_title);
        folderView = (TextView) findViewById(R.id.folder_title);
        progressBar = (ProgressBar) findViewById(R.id.progress_upload);
        cancelButton = (Button) findViewById(android.support.design.R.id.cancel_action);

        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        multipleTitleView = (TextView) findViewById(R.id.document_title_multiple);
        // The chooser receives the folder-selection flag, the file names and the current path, and
        // answers through onActivityResult with request code 3.
        folderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFileActivity.this, ChooseFolderActivity.class);
                Bundle arguments = new Bundle();
                arguments.putBoolean("choose_folder_mode", true);
                arguments.putStringArrayList("extra_key_file_name", fileNames);
                arguments.putString("path", folderPath);
                intent.putExtras(arguments);
                startActivityForResult(intent, 3);
            }
        });
        // The root path "/" shows the R.string.lima label instead of a file name taken from the
        // path.
        if (folderPath.equals("/"))
            folderView.setText(getString(R.string.lima));
        else
            folderView.setText(FileUtils.getFileName(folderPath));

        addButton = (Button) findViewById(R.id.add_file);
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upload();
                }
            });
        }
    }

    /**
     * With hideTitle true the names are joined with ", " and null names are skipped; for example
     * ["a.jpg", null, "b.png"] gives "a.jpg, b.png". Otherwise the first name is prefilled and the
     * add button follows whether the title is empty.
     */
    private void updateTitleMode(boolean hideTitle) {
        if (hideTitle) {
            titleLabel.setText(getString(R.string.add_to_lima_document_multiple_title_label));
            this.titleInput.setVisibility(View.GONE);
            multipleTitleView.setVisibility(View.VISIBLE);
            int index = 0;
            String message = "";
            for (String file : fileNames) {
                if (file != null) {
                    message += file;
                    if (index < fileNames.size() - 1)
                        message += ", ";
                }
                index++;
            }
            multipleTitleView.setText(message);
        } else {
            titleLabel.setText(getString(R.string.add_to_lima_document_title_label));
            this.titleInput.setVisibility(View.VISIBLE);
            multipleTitleView.setVisibility(View.GONE);
            final int limit;
            if (!fileNames.isEmpty() && fileNames.get(0) != null) {
                // The cursor goes just before the extension: "photo.jpg" has its last dot at 5, so
                // the cursor lands after "photo". A name without a dot, such as "notes", gives
                // limit 4.
                int index = fileNames.get(0).lastIndexOf(".");
                if (index == -1) {
                    limit = fileNames.get(0).length() - 1;
                } else {
                    limit = index;
                }
                this.titleInput.setText(fileNames.get(0));
                this.titleInput.setRawInputType(
                        Configuration.KEYBOARD_NOKEYS);

                this.titleInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                this.titleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // Only the NEXT action is consumed; DONE and every other action return
                        // false and get the default handling.
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            return true;
                        }
                        return false;
                    }
                });
                // limit is -1 only for an empty name, so no selection is set in that case.
                if (limit != -1)
                    this.titleInput.setSelection(limit);
            } else {
                // No usable name means the add button starts disabled at 0.3 alpha until the user
                // types.
                addButton.setAlpha(0.3f);
                addButton.setEnabled(false);
            }

            // Registered after the prefill, so only later edits toggle the button: enabled at full
            // alpha when the text is non-empty, disabled at 0.3 alpha when it is empty.
            this.titleInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() == 0) {
                        addButton.setEnabled(false);
                        addButton.setAlpha(0.3f);
                    } else {
                        addButton.setEnabled(true);
                        addButton.setAlpha(1);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * While uploading, both buttons are hidden so the upload cannot be started twice or cancelled
     * from this screen; false restores them and hides the progress bar.
     */
    private void setUploading(boolean isUploading) {
        if (isUploading) {
            addButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Text uploads send sharedText under the title; otherwise a resolved path uploads the file and
     * a null path uploads from the first uri.
     */
    private void startUpload(String title, String fileName) {
        if(isText){
            LIUploadIntentService.startUploadFromContent(AddFileActivity.this, sharedText, folderPath, title);
        }else{
            if(fileName == null){
                LIUploadIntentService.startExternalUploadFromUri(AddFileActivity.this, uris.get(0), folderPath, title);
            } else {
                LIUploadIntentService.startExternalUploadFile(AddFileActivity.this, fileName, folderPath, title);
            }
        }
    }
}
