/*
 * Downloads the images and sounds referenced in the HTML of card boxes, multiple choice answers
 * and cards into one app-specific folder, and flags finished items in the database. syncMedia
 * drives the work: it shows progress views, makes sure the folder exists, parses each HTML text
 * with Jsoup for img and source src attributes, and passes each one to downloadFile together with
 * the name getFileName derives from it. downloadFile, isDownloaded and deleteImages all build
 * paths from getImageDirectory, which ends in a separator so that a bare file name can be
 * appended. After deleteImages removes the folder, the next syncMedia finds it missing and resets
 * the download flags, so everything is fetched again.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.alpmann.cards.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.core.BelvifenApplication;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.MultipleChoice;

import app.db.CardDatabase;
import app.log.AppLog;
import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Holds no instance state: every member is static, and the only thing they share is the folder
 * path from getImageDirectory.
 */
public abstract class MediaSync {

    /**
     * Deletes the whole media folder in two passes. Errors are sent to Crashlytics, and if
     * Crashlytics itself throws, a log line is written instead.
     */
    public static void deleteImages() {
    	AppLog.infoWithTag(MediaSync.class.toString(),"DELETING all downloaded images.");
    	String rootPath = getImageDirectory(BelvifenApplication.getAppContext());

    	File imageDirectory = new File(rootPath);
		if (imageDirectory.isDirectory()) {
			String[] children = imageDirectory.list();
			// File.list returns null on an I/O error, so the loop only runs when a listing was
			// actually obtained.
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					new File(imageDirectory, children[i]).delete();
				}
			}	    			
		}
		// File.delete in the loop above cannot remove non-empty subfolders, so deleteDirectory
		// then removes whatever remains, recursively, along with the folder itself.
		try {
			FileUtils.deleteDirectory(new File(rootPath));
		} catch (IOException e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex2) {
                AppLog.error("Fabric was not yet initialized!");
            }
    	} catch (NoSuchMethodError e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex2) {
                AppLog.error("Fabric was not yet initialized!");
            }
        }
    }
    
    /**
     * Helper for downloading a file if a cloud-based URL is provided.
     * @param strURL URL of the file
     * @param strFilename Filename of the file (server) 
     * @return true if the file is stored locally afterwards, the URL is malformed or we don't support the file type (and, thus, we won't download it).
     */
	public static boolean downloadFile(String strURL, String strFilename) {
		AppLog.info("***** Downloading file: " + strURL);
		// Stays false unless the file is written or the URL is malformed, so network and I/O
		// failures make the caller leave the item unflagged and retry it on a later sync.
		boolean fRet = false;
		if ((strURL.toLowerCase().startsWith("http")) && (strURL.toLowerCase().endsWith(".png") || strURL.toLowerCase().endsWith(".jpg") || strURL.toLowerCase().endsWith(".gif") || strURL.toLowerCase().endsWith(".mp3"))) {
			URLConnection ucon = null;
	        InputStream inputStream = null;
	        BufferedInputStream bistream = null;
	        FileOutputStream filePicStream = null;
		    try {
		    	Context applicationContext = BelvifenApplication.getAppContext();
		    	String strVersionName = "";
		    	int nVersionCode = 0;
		    	// If the package lookup fails, the name stays empty and the code stays 0, and the
		    	// request is still sent with those values in its headers.
		    	try {
		    		strVersionName = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
			    	nVersionCode = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionCode;
			    } catch (PackageManager.NameNotFoundException e) {}

	        	String rootPath = getImageDirectory(applicationContext);
	    		File imageDirectory = new File(rootPath);
	    		// rootPath already ends with a separator, so plain concatenation places the file
	    		// inside the media folder.
	    		File localFile = new File(rootPath + strFilename);
	    		// An existing local file counts as success with no request. The finally block
	    		// still runs, but every stream is null there, so nothing is deleted.
	    		if (localFile.exists()) {
	    			return true;
	    		} else {
	    			if (!imageDirectory.exists()) {
	    				AppLog.info("Creating directory " + rootPath + " ...");
	    				imageDirectory.mkdirs();
	    				AppLog.info("Successfully created directory " + rootPath + " .");
	    			}

	    			URL url = new URL(strURL);
	    			long startTime = System.currentTimeMillis();
					ucon = url.openConnection();
					// Identifies the app, its version name and its build to the server, with the
					// platform's default agent string appended.
					ucon.setRequestProperty("User-Agent", applicationContext.getString(R.string.app_name) + " v" + strVersionName + " Build " + nVersionCode + " " + System.getProperty("http.agent"));
					ucon.setRequestProperty("build", String.valueOf(nVersionCode));
					ucon.setRequestProperty("applicationId", applicationContext.getPackageName());
					// For HTTP URLs an error status such as 404 makes this throw an IOException.
					// That is caught below and returns false.
					inputStream = ucon.getInputStream();
					bistream = new BufferedInputStream(inputStream);
	                // Read bytes to the buffer until there is nothing more to read (-1).
	                ByteArrayBuffer baf = new ByteArrayBuffer(5000);            
	                int current = 0;
	                while ((current = bistream.read()) != -1) baf.append((byte) current);
	                
	                bistream.close();
	                bistream = null;

	                inputStream.close();
	                inputStream = null;
                
                    // Both casts end up calling HttpURLConnection.disconnect, because
                    // HttpsURLConnection extends it. Any exception here is swallowed, and the
                    // reference is dropped either way.
                    try {
                        if (strURL.toLowerCase().startsWith("https")) {
                            ((HttpsURLConnection)ucon).disconnect();
                        } else {
                            ((HttpURLConnection)ucon).disconnect();
                        }
    	                ucon = null;
                    } catch (Exception e) {
    	                ucon = null;
                    }

	                // The body is fully buffered in memory before the file is opened, so a broken
	                // download never leaves a file behind; only a failed write can.
	                filePicStream = new FileOutputStream(new File(rootPath + strFilename));
	                filePicStream.write(baf.toByteArray());
	                filePicStream.flush();
	                try {
	                	filePicStream.close();
	                } catch (IOException e) {
	                    try {
	                        FirebaseCrashlytics.getInstance().recordException(e);
	                    } catch (Exception ex2) {
	                        AppLog.error("Fabric was not yet initialized!");
	                    }
	                }
	                // Nulling the stream after it has been closed tells the finally block that the
	                // write completed, so the file is kept.
	                filePicStream = null;
	                fRet = true;
	    		}

		    } catch (MalformedURLException e) {
	    		AppLog.error("MalformedUrlException - The response code was: 0 for " + strURL + ". Cause: " + e.getMessage());
	    		AppLog.error(e.getMessage());
	    		fRet = true;
		    } catch (UnknownHostException e) {
	    		AppLog.error("UnknownHostException - The response code was: 0 for " + strURL + ". Cause: " + e.getMessage());
	    		AppLog.error(e.getMessage());
		    } catch (IOException e) {
	    		AppLog.error("Unknown IOException - The response code was: 0 for " + strURL + ". Cause: " + e.getMessage());
	    		AppLog.error(e.getMessage());
		    } catch (Exception e) {
	    		AppLog.error("Unknown error while downloading file - The response code was: 0 for " + strURL + ". Cause: " + e.getMessage());
	    		AppLog.error(e.getMessage());
		    } finally {
		    	// Closes whatever streams an exception left open. Each close failure is reported
		    	// on its own, so the remaining streams still get closed.
		    	if (bistream != null) {
		    		try {
		    			bistream.close();
		    		} catch (IOException e) {
		                try {
		                    FirebaseCrashlytics.getInstance().recordException(e);
		                } catch (Exception ex2) {
		                    AppLog.error("Fabric was not yet initialized!");
		                }
					}
		    	}
		    	if (inputStream != null) {
		    		try {
		            	inputStream.close();
		            	inputStream = null;
		    		} catch (IOException e) {
		                try {
		                    FirebaseCrashlytics.getInstance().recordException(e);
		                } catch (Exception ex2) {
		                    AppLog.error("Fabric was not yet initialized!");
		                }
					}
		    	}
		    	if (filePicStream != null) {
		    		try {
		    			filePicStream.close();
		    		} catch (IOException e) {
		                try {
		                    FirebaseCrashlytics.getInstance().recordException(e);
		                } catch (Exception ex2) {
		                    AppLog.error("Fabric was not yet initialized!");
		                }
					}
		    		// The write failed: the partial file goes, so the next sync tries again.
		    		new File(getImageDirectory(BelvifenApplication.getAppContext()) + strFilename).delete();
		    	}
		    }			
		} else {
			AppLog.info("***** No - we don't support the file type of " + strURL);
			// downloadFile doesn't support the type of file we are trying to download, so we do not report this, pretend not having cancelled the thread.
			return true;
		}
		return fRet;
	}

	/**
	 * Helper to find out whether the media file is downloaded and stored locally already.
	 * @param strFilename File name (server)
	 */
	public static boolean isDownloaded(String strFilename) {
		// isFile is false both when nothing exists at the path and when the path is a folder.
		String rootPath = getImageDirectory(BelvifenApplication.getAppContext());
		File fileItem = new File(rootPath + strFilename);
		return (fileItem.isFile());
	}

	/**
	 * Helper to extract file name of a given URL
	 * @param strURL URL of the file
	 * @return Filename of that file (server)
	 */
	public static String getFileName(String strURL) {
		String strReturn = "";
		final String[] splitPathWords = strURL.split("[\\\\/]");
		if (splitPathWords != null) {
			final String[] splitFilenameWords = splitPathWords[splitPathWords.length - 1].split("\\.");
			if ((splitFilenameWords != null) && (splitFilenameWords.length > 1)) {
				int nMax = splitFilenameWords.length;
				for (int nFileNameWord = 0; nFileNameWord < nMax; nFileNameWord++) {
					// The last part is left out here and appended once after the loop, so the
					// extension always follows exactly one dot.
					if (nFileNameWord < (splitFilenameWords.length - 1)) {
						strReturn = strReturn + splitFilenameWords[nFileNameWord];
						if (nFileNameWord < (nMax - 2)) {
							strReturn = strReturn + ".";
						}	    			
					}
				}	    		
				strReturn = strReturn + "." + splitFilenameWords[nMax - 1];
			}
		}
		return strReturn;	
	}

	public static String getImageDirectory(Context applicationContext) {
		// The first entry of getExternalFilesDirs is the app's folder on primary external storage.
		// The returned path always ends in a separator.
		File[] folders = androidx.core.content.ContextCompat.getExternalFilesDirs(applicationContext.getApplicationContext(), null);
		return folders[0].getAbsolutePath() + File.separator + "belvifen-images" + File.separator;
	}

	/**
	 * Downloads media (pictures and sounds) referenced in card boxes, multiple choice answers and cards,
	 * and marks the completed items in the database.
	 */
	public static void syncMedia(final Activity activity, final boolean fSilentRun) {

		// A null activity only logs a line: nothing is downloaded and no flag is changed.
		if (activity != null) {

			AppLog.info("***** We can now download images and so on.");
			// Views are changed only through runOnUiThread, so this method can run on a worker
			// thread, which the blocking network reads in downloadFile need on Android.
			if (!fSilentRun) {
				try {
					if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
									activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
									AppLog.info("***** Setting progress bar to indeterminate!!");
									((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(true);
								}
								if (activity.findViewById(R.id.txtSyncText) != null) {
									activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
									AppLog.info("***** Setting sync text to synchronizing pictures...");
									((TextView) activity.findViewById(R.id.txtSyncText)).setText(activity.getString(R.string.synchronizing_data));
								}
							}
						});
					}
				} catch (Exception e) {
					try {
						FirebaseCrashlytics.getInstance().recordException(e);
					} catch (Exception ex2) {
						AppLog.error("Fabric was not yet initialized!");
					}
				}
			}

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity);
			mBuilder.setContentTitle(activity.getString(R.string.synchronizing_media))
					.setContentText(activity.getString(R.string.initializing))
					.setSmallIcon(R.drawable.ic_launcher);
			// Set the progress indicator
	        mBuilder.setProgress(100, 0, false);

			AppLog.info("***** Syncing Media Data.");

			// A missing folder means there are no local files, for example on first run or after
			// deleteImages, so every download flag is reset. A failed check also resets the flags.
			try {
	        	String rootPath = getImageDirectory(BelvifenApplication.getAppContext());
				File imageDirectory = new File(rootPath);
				if (!imageDirectory.exists()) {
					AppLog.info("Creating directory " + rootPath + " ...");
					imageDirectory.mkdirs();
					CardDatabase.getInstance(activity.getApplicationContext()).resetImageDownloadFlags();
					AppLog.info("Successfully created directory " + rootPath + " .");
				}
			} catch (Exception e) {
				AppLog.error("*** Could not check if files directory exists.");
				CardDatabase.getInstance(activity.getApplicationContext()).resetImageDownloadFlags();
			}

			AppLog.info("*** Cards for which offline images are not yet downloaded: " + String.valueOf(CardDatabase.getInstance(activity).getCardsWithoutOfflineImages().size()));
			AppLog.info("*** Multiple choice answers for which offline images are not yet downloaded: " + String.valueOf(CardDatabase.getInstance(activity).getMultipleChoicesWithoutOfflineImages().size()));

			// Card boxes have no download flag and the return value of downloadFile is ignored for
			// them, so their descriptions are parsed on every run. Files that already exist return
			// early, though.
			@SuppressWarnings("UnnecessaryLocalVariable") ArrayList<CardBox> cardBoxes = CardDatabase.getInstance(activity).getActiveBoxes(false);
	        for (CardBox box : cardBoxes) {
	        	// The cheap substring test avoids a Jsoup parse for descriptions that cannot
	        	// contain a src attribute.
	        	if (box.cardBoxDescriptionMobile.contains("src=")) {
	        		Element dom = Jsoup.parse(box.cardBoxDescriptionMobile);
	        		ArrayList<Element> elements = dom.getElementsByTag("img");
	        		String strFilename;
					for (Element node : elements) {
						strFilename = node.attr("src");
						downloadFile(strFilename, getFileName(strFilename));
					}
	        		elements = dom.getElementsByTag("source");
	        		for (Element node : elements) {
	        			strFilename = node.attr("src");
	        			downloadFile(strFilename, getFileName(strFilename));
					}
	        	}
	        }

			// A choice is added only if every one of its downloads returned true. A choice whose
			// text has no "src=" counts as complete right away.
			List<Integer> lstMcIDsToMarkAsProcessed = new ArrayList<>();
			ArrayList<MultipleChoice> lstMcs = CardDatabase.getInstance(activity).getMultipleChoicesWithoutOfflineImages();
			boolean fImagesCompleted;
			for (MultipleChoice mc : lstMcs) {
				fImagesCompleted = true;
				if (mc.text.contains("src=")) {
	        		Element dom = Jsoup.parse(mc.text);
	        		List<Element> elements = dom.getElementsByTag("img");
	        		String strFilename;
					for (Element node : elements) {
						strFilename = node.attr("src");
						if (!downloadFile(strFilename, getFileName(strFilename))) {
							fImagesCompleted = false;
						}
					}
	        		elements = dom.getElementsByTag("source");
	        		for (Element node : elements) {
	        			strFilename = node.attr("src");
	        			if (!downloadFile(strFilename, getFileName(strFilename))) {
	        				fImagesCompleted = false;
	        			}
					}
				}
				if (fImagesCompleted) {
					lstMcIDsToMarkAsProcessed.add(mc.id);
				}
			}

			// Mark processed multiple choice answers, committing every 500 entries.
			int nLoops = 0;
			// The check runs before marking, so the first batch holds 499 ids and later batches
			// hold 500. For example, 1200 ids commit after ids 499 and 999, and the final commit
			// covers ids 1000 to 1200. The 200 ms pause between batches happens with no
			// transaction open.
			CardDatabase.getInstance(activity).beginTransaction();
	        for (int nMcId: lstMcIDsToMarkAsProcessed) {
				nLoops++;
				if (nLoops % 500 == 0) {
					CardDatabase.getInstance(activity).commitTransaction();
					CardDatabase.getInstance(activity).endTransaction();
					try {
						java.lang.Thread.sleep(200);
					} catch (InterruptedException e) {
                        try {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } catch (Exception e1) {
                            AppLog.error("Fabric was not yet initialized!");
                        }
					}
					CardDatabase.getInstance(activity).beginTransaction();
				}
				CardDatabase.getInstance(activity).markChoiceImagesDownloaded(nMcId);
			}
			// This commits the last partial batch. With an empty list the transaction opens and
			// closes with no marks.
			CardDatabase.getInstance(activity).commitTransaction();
			CardDatabase.getInstance(activity).endTransaction();

			// Find images which still need to be downloaded:
			List<String> lstCardNbrsToMarkAsProcessed = new ArrayList<>();
			ArrayList<Card> lstCards = CardDatabase.getInstance(activity).getCardsWithoutOfflineImages();
			for (Card card : lstCards) {
				fImagesCompleted = true;
				// Null or blank texts are skipped and do not count as failures.
				if ((card.answer != null) && (card.answer.trim().length() > 0) && (card.answer.contains("src="))) {
	        		Element dom = Jsoup.parse(card.answer);
	        		List<Element> elements = dom.getElementsByTag("img");
	        		String strImageFileName;
					for (Element node : elements) {
						strImageFileName = node.attr("src");
						if (!downloadFile(strImageFileName, getFileName(strImageFileName))) {
							fImagesCompleted = false;
						}
					}
	        		elements = dom.getElementsByTag("source");
	        		for (Element node : elements) {
	        			strImageFileName = node.attr("src");
	        			if (!downloadFile(strImageFileName, getFileName(strImageFileName))) {
	        				fImagesCompleted = false;
	        			}
					}
				}
				if ((card.question != null) && (card.question.trim().length() > 0) && (card.question.contains("src="))) {
					Element dom = Jsoup.parse(card.question);
					List<Element> elements = dom.getElementsByTag("img");
					String strImageFileName;
					for (Element node : elements) {
						strImageFileName = node.attr("src");
						if (!downloadFile(strImageFileName, getFileName(strImageFileName))) {
							fImagesCompleted = false;
						}
					}
					elements = dom.getElementsByTag("source");
					for (Element node : elements) {
						strImageFileName = node.attr("src");
						if (!downloadFile(strImageFileName, getFileName(strImageFileName))) {
							fImagesCompleted = false;
						}
					}
				}
				// Cards with a failed download stay unflagged, so the next syncMedia picks them up
				// again through getCardsWithoutOfflineImages.
				if (fImagesCompleted) {
					lstCardNbrsToMarkAsProcessed.add(card.cardNbr);
				} else {
					AppLog.infoWithTag(MediaSync.class.toString(),"Downloading images in card " + card.cardNbr + " not complete.");
				}
			}
			// Uses the same 500-entry batching and pause as the multiple choice marking above.
			CardDatabase.getInstance(activity).beginTransaction();
			int nLoops2 = 0;
			for (String strCardNbr: lstCardNbrsToMarkAsProcessed) {
				nLoops2++;
				if (nLoops2 % 500 == 0) {
					CardDatabase.getInstance(activity).commitTransaction();
					CardDatabase.getInstance(activity).endTransaction();
					try {
						java.lang.Thread.sleep(200);
					} catch (InterruptedException e) {
                        try {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } catch (Exception e1) {
                            AppLog.error("Fabric was not yet initialized!");
                        }
					}
					CardDatabase.getInstance(activity).beginTransaction();
				}
				CardDatabase.getInstance(activity).markImagesDownloaded(strCardNbr);
			}
			CardDatabase.getInstance(activity).commitTransaction();
			CardDatabase.getInstance(activity).endTransaction();

			// The finish UI runs only when the progress bar exists. The cast to ActivityMain is
			// inside the inner try, so on any other activity type the failure is reported to
			// Crashlytics rather than thrown.
			if (!fSilentRun) {
				try {
					if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								TextHelper.showToast(activity.getString(R.string.synchronizing_closed), activity);
								try {
									// Each view is looked up without a null check, so if one is
									// missing, the remaining steps, including the overview
									// refresh, are skipped and reported.
									activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
									activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
									activity.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
									AppLog.info("***** SYNC OF MEDIA DATA DONE. UPDATING OVERVIEW SCREEN");
									((ActivityMain) activity).contentFragment.checkCardboxesAvailable(false, activity, false);
								} catch (Exception e) {
                                    try {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    } catch (Exception e1) {
                                        AppLog.error("Fabric was not yet initialized!");
                                    }
								}
							}
						});
					}
				} catch (Exception e) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception e1) {
                        AppLog.error("Fabric was not yet initialized!");
                    }
				}
			}
		} else {
			AppLog.info("***** We cannot sync media data...");
		}
	}
}
