/*
 * Backs a list of folders with one row per Folder, showing its name, and lets a row be deleted by
 * long press or renamed by tap. Both actions build a JSON body with the folder's folderKey and
 * queue a SyncRequest through RequestManager. Only the success callback changes the local
 * CardDatabase, the shared folders list or the Folder object, and then calls notifyDataSetChanged.
 * Failures are ignored, so local data then stays as it was.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.alpmann.cards.R;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.Folder;

import app.callback.ConfirmCallback;
import app.db.CardDatabase;
import app.log.AppLog;
import app.network.SyncRequest;
import app.prefs.AppSettings;
import app.request.RequestManager;
import app.text.TextEscaper;
import app.ui.DialogUtils;
import app.ui.ViewUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

/**
 * The row count comes from the folders field, not from the superclass, which the constructor gives
 * no items.
 */
public class FolderListAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	/**
	 * The list shown here is the caller's own list, so a successful delete removes the entry for
	 * the caller too.
	 */
	private ArrayList folders;

	public FolderListAdapter(Context context, ArrayList folders) {
		super(context, R.layout.list_row_folder);
		this.folders = folders;
		AppLog.log("### FolderListAdapter has " + this.folders.size()
				+ " folders.");
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return folders.size();
	}

	/**
	 * Inflates a new row on every call without reusing view, and binds listeners that capture this
	 * row's Folder.
	 */
	public View getView(final int position, View view, ViewGroup viewGroup) {
		View newView = inflater.inflate(R.layout.list_row_folder, null,
				false);
		final Folder folder = (Folder) folders.get(position);
		ViewUtils.setText(newView.findViewById(R.id.folder_name), folder.folderName);

		// Final copy so the anonymous listeners can take their Context from the row.
		final View row = newView;

		newView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				DialogUtils.showConfirmDialog(row.getContext(), row.getContext().getString(
						R.string.delete_folder), row.getContext().getString(
						R.string.delete_folder_really), row.getContext()
						.getString(R.string.yes), row.getContext().getString(
						R.string.no), new ConfirmCallback() {
					@Override
					public void onConfirm(boolean confirmed) {
						if (confirmed) {
							// The delete request carries only folderId, set to the folder's
							// folderKey.
							final JsonObject jsonObj = new JsonObject();
							jsonObj.addProperty("folderId", folder.folderKey);

							SyncRequest syncRequest = new SyncRequest(
									row.getContext(), jsonObj,
									AppSettings.DELETE_FOLDER_URL,
									new Response.Listener() {

										public void onResponse(Object response) {
											handleResponse((String) response);
										}

										public void handleResponse(
												String json) {
											// The local delete runs only after the server has
											// answered, so a failed request leaves the folder both
											// in the database and on screen; the response text
											// itself is not read.
											CardDatabase.getInstance(
													row.getContext())
													.deleteFolder(
															folder.folderKey);
											// Removal is by object, not by index, so it still
											// finds the folder if rows shifted while the request
											// was pending.
											folders.remove(folder);

											FolderListAdapter.this
													.notifyDataSetChanged();

										}
									}, new Response.ErrorListener() {

										public void onErrorResponse(VolleyError error) {
										}
									});
							RequestManager.getInstance(row.getContext())
									.add(syncRequest);

						}
					}
				});

				// Returning true consumes the long press, so releasing the finger does not also
				// open the rename dialog of the click listener below.
				return true;
			}
		});

		newView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Reuses the category dialog layout; its categoryName field is prefilled with the
				// current name so the user edits it.
				View layout = View.inflate(v.getContext(),
						R.layout.alertdialog_category, null);
				final EditText folderNameEditText = (EditText) layout
						.findViewById(R.id.categoryName);
				folderNameEditText.setHint(row.getContext().getString(
						R.string.hint_name_of_folder));
				folderNameEditText.setText(folder.folderName);

				final AlertDialog.Builder builder = new AlertDialog.Builder(row
						.getContext())
						.setTitle(
								row.getContext().getString(
										R.string.rename_folder)).setView(layout);
				builder.setPositiveButton(
						row.getContext().getString(R.string.rename),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								final JsonObject jsonObj = new JsonObject();
								jsonObj.addProperty("folderId",
										folder.folderKey);
								// The server gets the escaped name, while the local database later
								// stores the raw text.
								jsonObj.addProperty("folderName", TextEscaper
										.escape(folderNameEditText.getText()
												.toString()));

								SyncRequest syncRequest = new SyncRequest(
										row.getContext(), jsonObj,
										AppSettings.UPDATE_FOLDER_URL,
										new Response.Listener() {

											public void onResponse(
													Object response) {
												handleResponse((String) response);
											}

											public void handleResponse(
													String json) {

												// The name is read from the field again when the
												// response arrives, not when the button was pressed.
												ContentValues contentValues = new ContentValues();
												contentValues.put("folderName",
														folderNameEditText
																.getText()
																.toString());
												// The where clause is built by concatenation:
												// folderKey 12 gives "folderKey=12", with no
												// selection arguments.
												CardDatabase.getInstance(
														row.getContext())
														.updateFolders(
																contentValues,
																"folderKey="
																		+ folder.folderKey,
																null);

												// Also updates the in-memory Folder, so the redrawn
												// row shows the new name without reloading the list.
												folder.folderName = contentValues
														.getAsString("folderName");
												FolderListAdapter.this.notifyDataSetChanged();
											}
										}, new Response.ErrorListener() {

											public void onErrorResponse(
													VolleyError error) {
											}
										});
								RequestManager.getInstance(row.getContext())
										.add(syncRequest);
							}
						});

				// Cancel only closes the dialog.
				builder.setNegativeButton(
						row.getContext().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				builder.show();
				// Focus is requested after show so the name field is ready to edit.
				folderNameEditText.requestFocus();
			}

		});

		return newView;
	}
}
