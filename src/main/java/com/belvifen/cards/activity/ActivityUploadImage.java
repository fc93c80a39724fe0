/*
 * Lets the user pick, photograph or draw an image, or pick an MP3 sound, uploads it as a multipart
 * POST, and hands the caller's HTML back with a media tag in place of a marker. onCreate reads the
 * upload kind and the HTML from the intent and starts one picker. onActivityResult routes each
 * request code onward: images go through a UCrop step to loadImageFromUri and uploadImage, and
 * sounds go through a size check to uploadSound. The response handlers save a local copy, swap the
 * marker in htmlContent for an img or audio tag (or for nothing on failure), and call
 * finishWithResult, which returns htmlContent under the CONTENT extra. htmlContent, filePath and
 * cameraPhotoPath are the state these steps share.
 */
package com.belvifen.cards.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.FileProvider;

import com.alpmann.cards.R;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.divyanshu.draw.activity.DrawingActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.core.BelvifenApplication;
import com.yalantis.ucrop.UCrop;

import app.base.BaseActivity;
import app.log.AppLog;
import app.network.AbstractAuthRequest;
import app.prefs.AppSettings;
import app.request.RequestManager;
import app.ui.FilePart;
import app.ui.TextHelper;
import app.ui.MediaSync;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request codes used with startActivityForResult are 0 for a sound, 1 for the image chooser, 2 for
 * a drawing, and UCrop.REQUEST_CROP for the crop step. Each successful one continues the chain
 * instead of finishing, while other outcomes end at finishWithResult.
 */
public class ActivityUploadImage extends BaseActivity {
    /**
     * Set from the picked or cropped URI's path, then replaced by the local copy's absolute path
     * once an upload answer arrives. The tag written into the HTML uses whatever value it holds at
     * that moment.
     */
    private String filePath; // Path Of File Selected
    /**
     * HTML received under the CONTENT extra. Each path through the activity edits it by replacing
     * a placeholder, and finishWithResult sends it back.
     */
    private String htmlContent; // Content of HTML.
    /**
     * Read from the kindOfUpload extra. Only "image", "drawing" and "sound" start a picker; any
     * other value starts nothing.
     */
    private String uploadKind; // Upload kind: image, drawing or sound.

    /**
     * Content URI of the camera's target file, handed to camera apps through EXTRA_OUTPUT. It is
     * not written to the saved state; only cameraPhotoPath is.
     */
    private Uri cameraUri;
    /**
     * File path the camera writes to. onActivityResult turns it back into a file URI for a camera
     * shot, so onSaveInstanceState keeps it across recreation.
     */
    private String cameraPhotoPath;
    
    /**
     * Markers the caller places in its HTML. String.replace swaps every occurrence, so two image
     * markers would both receive the same tag.
     */
    public final String imagePlaceholder = "<!-- ### NEW IMAGE ### -->";
    public final String soundPlaceholder = "<!-- ### NEW SOUND ### -->";
    
    /**
     * Creates an empty JPEG file in the app's external pictures directory as the camera's target.
     * createTempFile adds a unique number between the prefix JPEG_<yyyyMMdd_HHmmss>_ and .jpg, so
     * two shots in the same second get different files. If creation throws, pickImage still offers
     * the camera apps but without an output file.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path of the photo.
        cameraPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Opens the UCrop screen for the given image. The cropped result is written to
     * flashcards-processed.png in the media image directory, so each crop replaces the previous
     * file, and control comes back to onActivityResult under UCrop.REQUEST_CROP.
     */
    private void startCrop(Uri uri) {
        // Path of processed image.
        String imageDirectory = MediaSync.getImageDirectory(getApplicationContext());
        File imageFile = new File(imageDirectory, "flashcards-processed.png");
        // Only used for the log line below; UCrop reads the image from uri itself.
        File sourceFile = new File(uri.getPath());

        AppLog.debug("*** The file we want to crop exists.");
        Uri destinationUri = Uri.fromFile(imageFile);

        UCrop.Options options = new UCrop.Options();

        options.setActiveControlsWidgetColor(getResources().getColor(R.color.belvifen_green));
        options.setToolbarWidgetColor(getResources().getColor(R.color.belvifen_control_element_text));
        options.setToolbarColor(getResources().getColor(R.color.belvifen_green));
        
        AppLog.debug("*** Starting to crop image: " + sourceFile.getPath());
        
        // The cropped output is scaled down when it exceeds 1024 pixels in width or 1280 in
        // height, which bounds the size of the bitmap that is later uploaded.
        UCrop
                .of(uri, destinationUri)
                .withMaxResultSize(1024, 1280) // Set maximum width and height here.
                .withOptions(options)
                .start(ActivityUploadImage.this);
    }

    // Reads the size of the content behind the given URI.
    private long getFileSize(Uri uri) {
        // Asks the content resolver for the OpenableColumns.SIZE column of the URI and reads it
        // from the first row, so the URI must be one the resolver can query.
        Cursor returnCursor =
                getContentResolver().query(uri, null, null, null, null);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        return returnCursor.getLong(sizeIndex);
    }

    /**
     * Obtain a media from the file system.
     */
    private void pickImage() {
        // Create directory, to put newly selected images in.
        File directory = new File(MediaSync.getImageDirectory(BelvifenApplication.getAppContext()));
        // Builds a chooser that offers the gallery picker plus one entry per installed camera app;
        // the result arrives under request code 1. The image directory is created first so later
        // steps can write into it.
        if (!directory.exists()) {
            directory.mkdirs();
        }

        List<Intent> cameraIntents = new ArrayList<>();
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (imageCaptureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                
            }
                // Continue only if the File was successfully created
            if (photoFile != null) {
                // Camera apps receive a content URI from the app's FileProvider to write the photo
                // into, rather than a raw file path.
                cameraUri = FileProvider.getUriForFile(this,
                        "com.alpmann.cards.util.provider",
                        photoFile);
                imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            }
            // We show the cameras in the initial list.
            List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(imageCaptureIntent, 0);
            // Each camera activity gets its own copy of the capture intent pinned to its
            // component, with read and write grants so it can write into cameraUri. These copies
            // appear as extra entries beside the gallery picker.
            for (ResolveInfo res : listCam) {
                String packageName = res.activityInfo.packageName;
                Intent intent = new Intent(imageCaptureIntent);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                cameraIntents.add(intent);
            }
        }

        // Filesystem.
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.selectOrTakePicture));

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Load an image and upload it.
     *
     * @param uri URI of the image.
     */
    private void loadImageFromUri(Uri uri) {
        // Decodes the cropped image into a Bitmap and passes it to uploadImage. filePath holds the
        // crop file's path until the upload answer replaces it. Decode failures are logged and
        // recorded, and nothing is uploaded.
        filePath = uri.getPath(); // Get the path from the URI.

        Bitmap bitmap = null; // Initialize Bitmap.

        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri); // Obtaining Bitmap.
            uploadImage(bitmap); // Upload the Image Bitmap.
        } catch (FileNotFoundException e) {
            AppLog.error("*** File not found: " + e.getLocalizedMessage());
            AppLog.error(uri.getPath());
            try {
                // Crashlytics may throw when it has not been set up, so each recording in this
                // class is wrapped to fall back to a log line.
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception fe) {
                AppLog.error("Fabric was not yet initialized!");
            }
        } catch (IOException e) {
            AppLog.error("*** IOException: " + e.getLocalizedMessage());
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception fe) {
                AppLog.error("Fabric was not yet initialized!");
            }
        }
    }

    /**
     * Here, we process a sound-file we obtained.
     * We check the size of the file and log its extension.
     * @param uri URI of the sound.
     */
    private void processSound(Uri uri) {
        // Checks the sound's size before uploading. Files above 5 * 1024 * 1024 = 5,242,880 bytes
        // are refused with a toast, the sound marker is removed and the activity finishes. For
        // example, 6,000,000 bytes is refused and 5,000,000 bytes is uploaded.
        AppLog.debug("### Processing Sound URI ...");
        filePath = uri.getPath();
        AppLog.debug("### File path: " + filePath);

        // Extract the extension of the file.
        String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        // The extension is only logged. For /audio/song.mp3 it is mp3; with no dot in the path,
        // lastIndexOf returns -1, the substring starts at 0 and the whole path is logged.
        AppLog.debug("### Extension: " + extension);
        
        // Determine the size.
        long size = getFileSize(uri);
        AppLog.debug("### File size: " + size);
        
        if (size > (5 * 1024 * 1024)) {
            // The file is larger than 5 megabytes.
            TextHelper.showToast(getString(R.string.uploadFileTooLarge), this);
            htmlContent = htmlContent.replace(soundPlaceholder, "");
            AppLog.debug("### The file is too large.");
            finishWithResult();
        } else {
            AppLog.debug("### We upload the sound.");
            uploadSound(uri);
        }
    }

    /**
     * This method finishes the current activity and returns the HTML-content so far to the calling activity.
     */
    private void finishWithResult() {
        // Puts htmlContent under CONTENT with RESULT_OK and finishes. The back button, the home
        // item, the cancel paths and the upload callbacks end here, so the caller gets the HTML
        // with its markers resolved.
        AppLog.debug("CONTENT OF file uploader: %s", htmlContent);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("CONTENT", htmlContent);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
    
    /**
     * Method to upload Image. Default is Post method;
     * @param bitmap The image as a bitmap.
     */
    private void uploadImage(final Bitmap bitmap) {

        // Multi part request;
        AbstractAuthRequest multipartRequest = new AbstractAuthRequest(this, Request.Method.POST, AppSettings.UPLOAD_URL,
                new Response.Listener<NetworkResponse>() {
                    // Volley calls this with the raw reply. The body is parsed as JSON with
                    // location, message and succeeded fields; a missing field raises
                    // JSONException, which is recorded with Crashlytics.
                    @Override
                    public void onResponse(NetworkResponse response) {
                        handleResponse(response);
                    }

                    public void handleResponse(NetworkResponse networkResponse) {
                        try {
                            JSONObject JSON = new JSONObject(new String(networkResponse.data));
                            AppLog.debug(ActivityUploadImage.class.toString(), new String(networkResponse.data));
                            String location = JSON.getString("location");
                            String message = JSON.getString("message");
                            boolean succeeded = JSON.getBoolean("succeeded");

                            AppLog.debug(ActivityUploadImage.class.toString(), "Image is uploaded: " + message + " - " + location);
                            TextHelper.showToast(message, ActivityUploadImage.this);

                            try {
                                // The local file is named after the last segment of the location
                                // URL's path. For example, a location ending in /uploads/abc.png
                                // gives abc.png in the media image directory.
                                String fileName = FilenameUtils.getName(new URL(location).getPath());
                                String directoryPath = MediaSync.getImageDirectory(getApplicationContext());
                                File directory = new File(directoryPath);
                                if (!directory.exists()) {
                                    directory.mkdirs();
                                }

                                File imageFile = new File(directory, fileName);

                                // The bitmap is written again as PNG into this file, and filePath
                                // now points to it. If building the URL or writing fails, filePath
                                // keeps the crop file's path from loadImageFromUri.
                                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                                filePath = imageFile.getAbsolutePath();
                                AppLog.debug("The path of the file is: " + filePath);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
                                fileOutputStream.flush();
                                fileOutputStream.close();

                            } catch (MalformedURLException e) {
                                try {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                } catch (Exception ce) {
                                    AppLog.error("Fabric was not yet initialized!");
                                }
                            } catch (IOException e) {
                                try {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                } catch (Exception ce) {
                                    AppLog.error("Fabric was not yet initialized!");
                                }
                            }

                            if (succeeded) {
                                // On success the marker becomes an img tag whose src is the local
                                // file and whose id is the server location, limited to the
                                // container's width.
                                htmlContent = htmlContent.replace(imagePlaceholder, "<img style=\"max-width: 100%; height: auto;\" src=\"" + filePath + "\" id=\"" + location + "\">");
                            } else {
                                // If we could not upload the image, we do not display it.
                                htmlContent = htmlContent.replace(imagePlaceholder, "");
                            }
                            finishWithResult();
                        } catch (JSONException e) {
                            try {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            } catch (Exception ce) {
                                AppLog.error("Fabric was not yet initialized!");
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error a toast is shown and, as for a failed upload, the
                        // marker is removed and the activity finishes with the result.
                        TextHelper.showToast(error.getMessage(), ActivityUploadImage.this);
                        htmlContent = htmlContent.replace(imagePlaceholder, "");
                        finishWithResult();
                    }
                }) {

            /*
             * Additional form parameters sent with the image.
             * */
            @Override
            protected Map<String, String> getParams() {
                // json=1 is sent as a form field alongside the file part.
                Map<String, String> params = new HashMap<>();
                params.put("json", "1");
                return params;
            }

            /*
             * Here we are passing image by renaming it with a unique name
             * */
            @Override
            protected Map<String, FilePart> getFileParams() {
                Map<String, FilePart> params = new HashMap<>();
                long timestamp = System.currentTimeMillis();
                // The part is named userfile, and the file is named after the current time in
                // milliseconds, as <millis>.png. toPngBytes re-encodes the bitmap each time Volley
                // asks for the body.
                params.put("userfile", new FilePart(timestamp + ".png", toPngBytes(bitmap)));
                return params;
            }
        };
        // The synchronizing view is shown before the request is queued; the activity then finishes
        // from the response or error callback.
        findViewById(R.id.containerSynchronizing).setVisibility(View.VISIBLE);
        RequestManager.getInstance(this).add(multipartRequest);
    }

    /**
     * Upload the given sound to the server.
     *
     * @param uri URI of the sound.
     */
    private void uploadSound(final Uri uri) {
        // Multi part request;
        AbstractAuthRequest multipartRequest = new AbstractAuthRequest(this, Request.Method.POST, AppSettings.UPLOAD_URL,
                new Response.Listener<NetworkResponse>() {
                    // The reply format is the same as for images. Here the picked sound is read
                    // again from its content URI and copied to local storage under the file name
                    // taken from the location.
                    @Override
                    public void onResponse(NetworkResponse response) {
                        handleResponse(response);
                    }

                    public void handleResponse(NetworkResponse networkResponse) {
                        try {
                            JSONObject JSON = new JSONObject(new String(networkResponse.data));
                            AppLog.debug(ActivityUploadImage.class.toString(), new String(networkResponse.data));
                            String location = JSON.getString("location");
                            String message = JSON.getString("message");
                            boolean succeeded = JSON.getBoolean("succeeded");

                            AppLog.debug(ActivityUploadImage.class.toString(), "Sound is uploaded: " + message + " - " + location);
                            TextHelper.showToast(message, ActivityUploadImage.this);

                            // Here, we store a copy of the sound we just uploaded locally, too.
                            try {
                                String fileName = FilenameUtils.getName(new URL(location).getPath());
                                String directoryPath = MediaSync.getImageDirectory(getApplicationContext());
                                File soundFile = new File(directoryPath + fileName);
                                FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(uri), soundFile);
                                filePath = soundFile.getAbsolutePath();
                            } catch (MalformedURLException e) {
                                try {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                } catch (Exception ce) {
                                    AppLog.error("Fabric was not yet initialized!");
                                }
                            } catch (IOException e) {
                                try {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                } catch (Exception ce) {
                                    AppLog.error("Fabric was not yet initialized!");
                                }
                            }

                            // On success the marker becomes an audio element whose source points
                            // at the local copy and carries the server location as its id. If the
                            // copy failed, filePath still holds the picked URI's path set in
                            // processSound.
                            if (succeeded) {
                                // We successfully uploaded the sound-file.
                                AppLog.debug("### We COULD upload the sound!");

                                // Here, we replace the sound placeholder with the actual tag.
                                // We use an audio-tag and put the correct reference to the uploaded sound
                                // into the src-attribute.
                                htmlContent = htmlContent.replace(soundPlaceholder, "<audio controls=\"controls\"><source src=\"" + filePath
                                        + "\" id=\"" + location + "\" type=\"audio/mpeg\">#Audio#</audio>");
                            } else {
                                // We could not upload the sound.
                                AppLog.debug("### We could NOT upload the sound!");
                                
                                // The placeholder of where the sound code-fragment would go is replaced by the empty string.
                                htmlContent = htmlContent.replace(soundPlaceholder, "");
                            }
                            finishWithResult();
                        } catch (JSONException e) {
                            try {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            } catch (Exception ce) {
                                AppLog.error("Fabric was not yet initialized!");
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors remove the sound marker and finish, just like a refused
                        // file.
                        TextHelper.showToast(error.getMessage(), ActivityUploadImage.this);
                        htmlContent = htmlContent.replace(soundPlaceholder, "");
                        finishWithResult();
                    }
                }) {

            /*
             * Additional form parameters sent with the sound.
             * */
            @Override
            protected Map<String, String> getParams() {
                // Same json=1 field as the image request.
                Map<String, String> params = new HashMap<>();
                params.put("json", "1");
                return params;
            }

            /*
             * Here we are passing sound by renaming it with a unique name
             * */
            @Override
            protected Map<String, FilePart> getFileParams() {
                // Reads the whole sound into memory and sends it as userfile named <millis>.mp3,
                // whatever the picked file's extension. If opening or reading throws IOException,
                // the map is returned without a file part.
                Map<String, FilePart> params = new HashMap<>();
                long timestamp = System.currentTimeMillis();
                
                try {
                    AppLog.debug("### We create the file input stream!");
                    if (uri == null) {
                        AppLog.debug("### The sound file is NULL!");
                    }
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    
                    String newFileName = timestamp + ".mp3";
                    params.put("userfile", new FilePart(newFileName, IOUtils.toByteArray(inputStream)));
                } catch (IOException e) {
                    AppLog.debug("### We COULD NOT create the file input stream!");
                    AppLog.error("### Error: " + e.getMessage());
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception ce) {
                        AppLog.error("Fabric was not yet initialized!");
                    }
                }
                return params;
            }
        };

        findViewById(R.id.containerSynchronizing).setVisibility(View.VISIBLE);
        RequestManager.getInstance(this).add(multipartRequest);
    }

    /**
     * Encodes the bitmap as PNG bytes for the multipart body. PNG is lossless, so Android ignores
     * the quality value 80.
     */
    public byte[] toPngBytes(Bitmap bitmap) {
        // Convert the image to bytes
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Routes picker results by request code. Successful results for codes 0, 1, 2 and the crop
     * return early, because the upload callbacks or the next step finish the activity. An unknown
     * code with RESULT_OK, or any other result code, removes both markers, shows a toast, records
     * an exception and falls through to finishWithResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppLog.debug("*** Activity result: " + requestCode + " " + resultCode);
        if (resultCode == Activity.RESULT_OK) { // Check for proper results.
            AppLog.debug("*** The result was ok!");
            if (requestCode == 0) {  // Sound was selected.
                AppLog.debug("*** We picked an AUDIO file.");
                processSound(data.getData());
                return;
            } else if (requestCode == 1) { // Image was selected.
                boolean isCamera;
                Uri imageUri;
                
                // With EXTRA_OUTPUT set, camera apps write into the prepared file and may return
                // no intent or no data URI, so either case is read as a camera shot. A gallery
                // pick returns the chosen URI as data.
                if(data == null || data.getData() == null){
                    isCamera = true;
                } else {
                    String action = data.getAction();
                    isCamera = action == null ? false : action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }

                if (isCamera) {
                    AppLog.debug("*** We used the camera.");
                    // cameraPhotoPath comes from createImageFile, or from the saved state when the
                    // activity was recreated while the camera was open.
                    File f = new File(cameraPhotoPath);
                    imageUri = Uri.fromFile(f);
                    AppLog.debug("*** Image should be located at: " + cameraPhotoPath);
                } else {
                    AppLog.debug("*** We got the picture from the file system.");
                    imageUri = data == null ? null : data.getData();
                    AppLog.debug("*** " + imageUri.getPath());
                }

                startCrop(imageUri);
                return;
            } else if (requestCode == 2) { // A drawing was created.
                // The drawing screen returns its picture as a byte array. It is decoded, inserted
                // into the media store as <millis>.jpg, and the returned content URI string is
                // parsed and sent to the crop step like a picked image.
                byte[] byteArray = data.getByteArrayExtra("bitmap"); // Return value from DrawingActivity

                // Convert the byte-array to a bitmap.
                Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                String path = MediaStore.Images.Media.insertImage(this.getContentResolver(), bmp, System.currentTimeMillis() + ".jpg", "DESCRIPTION HERE");

                AppLog.debug("*** Drawing saved: " + path);
                
                Uri imageUri = Uri.parse(path);
                startCrop(imageUri);
                return;
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // UCrop.getOutput returns the destination set in startCrop, the file URI of
                // flashcards-processed.png.
                final Uri resultUri = UCrop.getOutput(data);
                // Here, we process the image.
                loadImageFromUri(resultUri);
                return;
            } else {
                // If we arrive here, we could not obtain the result that we expected,
                // so we remove the image placeholder.
                htmlContent = htmlContent.replace(imagePlaceholder, "");
                htmlContent = htmlContent.replace(soundPlaceholder, ""); // And the same for the sound.

                TextHelper.showToast(getString(R.string.uploadNoFileSelected), this);
                try {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("It is unclear where to get the selected picture or sound from."));
                } catch (Exception e) {
                    AppLog.error("*** Fabric was not yet initialized!");
                }
            }
        } else {
            // If we arrive here, we could not obtain the result that we expected.
            // The user canceled the upload, we can remove the image placeholder.
            if (resultCode == UCrop.RESULT_ERROR) {
                // A crop failure arrives here with UCrop.RESULT_ERROR. Its Throwable is recorded
                // before the shared cancel handling removes the markers.
                final Throwable cropError = UCrop.getError(data);
                try {
                    FirebaseCrashlytics.getInstance().recordException(cropError);
                } catch (Exception e) {
                    AppLog.error("*** Fabric was not yet initialized!");
                }
            }

            AppLog.debug("*** Activity-Result was NOT ok.");
            htmlContent = htmlContent.replace(imagePlaceholder, "");
            htmlContent = htmlContent.replace(soundPlaceholder, ""); // And the same for sound.
            TextHelper.showToast(getString(R.string.uploadNoFileSelected), this);
            try {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Result from selecting picture was NOT ok."));
            } catch (Exception e) {
                AppLog.error("*** Fabric was not yet initialized!");
            }
        }
        finishWithResult();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera path because the activity may be recreated while the camera app is in
        // front; onCreate restores it.
        outState.putString("cameraPhotoPath", cameraPhotoPath);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, so the caller receives the HTML on back as
        // well.
        AppLog.debug("BACK button pressed!");
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);

        // Get the kind of upload we want to do.
        uploadKind = getIntent().getExtras().getString("kindOfUpload");
        
        // Data.
        if (getIntent().hasExtra("CONTENT")) {
            htmlContent = getIntent().getExtras().getString("CONTENT");
        }

        // A recreated screen waits for the answer of the screen it started before, and keeps the
        // path the camera writes to.
        if (savedInstanceState != null) {
            cameraPhotoPath = savedInstanceState.getString("cameraPhotoPath");
            return;
        }

        // The chosen kind decides the request code: image uses 1 through pickImage, drawing uses
        // 2, and sound uses 0 for an audio/mpeg file picked with ACTION_GET_CONTENT.
        if (uploadKind.equals("image")) {
            pickImage();
        } else if (uploadKind.equals("drawing")) {
            Intent drawingIntent = new Intent(this, DrawingActivity.class);
            startActivityForResult(drawingIntent, 2);
        } else if (uploadKind.equals("sound")) {
            Intent pickAudio = new Intent();
            pickAudio.setType("audio/mpeg");
            pickAudio.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(pickAudio, 0);
        }
    }

    /**
     * Handle action bar item clicks here.
     * Here, only the back-button is of interest.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; only the home item finishes, sending the HTML back.
        AppLog.debug("Item button pressed!");
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finishWithResult();
        }

        return true;
    }
}
