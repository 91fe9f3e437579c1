/*
 * Runs one of several background jobs on a single AsyncTask, chosen by the mode set in the
 * constructor. The same three fields (payload, target, host) hold different objects per mode. Each
 * callback casts them back the same way. onPreExecute shows a progress dialog for the update
 * download. doInBackground dispatches on the mode: it prepares a picked video with a thumbnail,
 * saves an image (saveMedia) or downloads the APK (downloadApk). The result reaches onPostExecute
 * on the main thread, which either starts the video upload, shows a result toast or launches the
 * installer.
 */
package app.actions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import app.actions.util.ChatUtils;
import app.adapter.ToastResultCallback;
import app.chat.model.UpdateInfo;
import app.emoji.images.ImageFiles;
import app.emoji.images.ImageUtils;
import app.emoji.images.VideoUtils;
import app.oldchat.callbacks.TaskCallback;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background task with several modes: 0 prepares a picked video for sending,
 * 1 saves a custom emoji, 3 saves an image to the gallery, 4 downloads an update APK.
 */
public final class MediaTask extends AsyncTask {
	/**
	 * Fixed per instance; every callback switches on it, so the constructor chosen decides the
	 * whole path.
	 */
	public final int mode;
	public final Object payload;
	/**
	 * Not final because onPreExecute replaces it with a ProgressDialog in mode 4. In mode 0 it
	 * holds the ChatActivity, and in modes 1 and 3 it holds the ToastResultCallback.
	 */
	public Object host;
	public final Object target;

	/**
	 * Mode 4: target is the activity used for the dialog, storage and installer, and payload
	 * carries the APK URL. host stays null until onPreExecute fills it.
	 */
	public MediaTask(Activity activity, UpdateInfo settings) {
		super();
		this.mode = 4;
		this.target = activity;
		this.payload = settings;
	}

	/**
	 * Mode 0: target is the picked video's content Uri. payload is the source string, used only
	 * for the upload title in onPostExecute.
	 */
	public MediaTask(ChatActivity activity, Uri uri, String source) {
		super();
		this.mode = 0;
		this.host = activity;
		this.target = uri;
		this.payload = source;
	}

	/**
	 * Caller-chosen mode. Only 1 and 3 reach saveMedia; any other mode except 0 falls through to
	 * downloadApk in doInBackground.
	 */
	public MediaTask(Context context, String url, ToastResultCallback callback, int mode) {
		super();
		this.mode = mode;
		this.target = context;
		this.payload = url;
		this.host = callback;
	}

	/**
	 * Streams the APK into one file, publishing percentages as it goes. Any exception returns
	 * null, which onPostExecute reports as a failed download. Both streams are closed in finally
	 * whatever happens.
	 */
	public final File downloadApk() {
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(((UpdateInfo) payload).apkUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);

			// The length is -1 when the server sends no size. Then no progress is ever published,
			// and the dialog stays indeterminate.
			int length = connection.getContentLength();
			if (length > 0) {
				// A value of 0 is ignored by onProgressUpdate, so this only confirms a known size;
				// the bar appears with the first positive percentage.
				publishProgress(new Integer[]{0});
			}

			input = connection.getInputStream();
			File cacheDir = ChatUtils.getDownloadDirectory((Activity) target);
			// Falls back to the app cache directory when the helper returns null.
			File filePath = cacheDir != null ? cacheDir : ((Activity) target).getCacheDir();
			// A fixed name, so each download overwrites the previous APK.
			File file = new File(filePath, "oldchat_update.apk");
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int count;
			int total = 0;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
				total += count;
				if (length > 0) {
					// Float arithmetic keeps total * 100 from overflowing int on files above about
					// 21 MB. Example: 500,000 of 2,000,000 bytes gives 25.
					int progress = (int) (total * 100f / length);
					publishProgress(new Integer[]{progress});
				}

			}

			output.flush();
			return file;
		} catch (Exception e) {
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}

			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
			}

		}

	}

	/**
	 * Mode 1 copies the image into the emoji directory. Every other mode takes the default branch
	 * and copies it into Pictures/OldChat. Returns TRUE only when a stream was read to its end and
	 * flushed.
	 */
	public final Boolean saveMedia() {
		boolean success = false;
		switch (this.mode) {
			case 1: {
				Context context = (Context) this.target;
				String url = (String) this.payload;
				File directory = ImageFiles.getEmojiDir(context);
				// Takes the extension from the URL text; png is used when none can be found.
				String ext = MimeTypeMap.getFileExtensionFromUrl(url);
				if (TextUtils.isEmpty(ext)) {
					ext = "png";
				}

				File destination = new File(directory, "emoji_custom_" + System.currentTimeMillis() + "." + ext);
				File cached = ImageUtils.getCachedFile(context, url);
				InputStream input = null;
				try {
					// The cached file is passed along so the helper can read it instead of the
					// network. A null stream leaves success false.
					input = ImageFiles.openStream(url, cached);
					FileOutputStream output = new FileOutputStream(destination);
					try {
						if (input != null) {
							byte[] buffer = new byte[4096];
							int length;
							while ((length = input.read(buffer)) != -1) {
								output.write(buffer, 0, length);
							}

							output.flush();
							success = true;
						}

					} finally {
						output.close();
					}

				} catch (Exception e) {
					success = false;
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (Exception e) {
							success = false;
						}
					}
				}

				break;
			}
			// Handles mode 3, and any mode other than 1 that reaches this method.
			default: {
				Context context = (Context) this.target;
				String url = (String) this.payload;
				String extension = MimeTypeMap.getFileExtensionFromUrl(url);
				if (TextUtils.isEmpty(extension)) {
					extension = "jpg";
				}

				// A mime type is looked up from the extension; image/jpeg is used when the map
				// knows none.
				String mime = TextUtils.isEmpty(extension) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				if (mime == null) {
					mime = "image/jpeg";
				}

				String fileName = "oldchat_" + System.currentTimeMillis() + "." + extension;
				File cached = ImageUtils.getCachedFile(context, url);
				// From Android Q on, shared Pictures is written through MediaStore rather than by
				// file path.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
					ContentResolver resolver = context.getContentResolver();
					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
					values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "OldChat");
					// IS_PENDING 1 hides the new entry from other apps until it is cleared after a
					// full copy.
					values.put(MediaStore.MediaColumns.IS_PENDING, 1);
					// A null Uri skips the copy entirely, so success stays false and FALSE is
					// returned.
					Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					if (uri != null) {
						InputStream input = null;
						try {
							input = ChatUtils.openRemoteStream(url, cached);
							OutputStream output = resolver.openOutputStream(uri);
							try {
								// No source or target stream: give up, and the entry is removed below
								if (input == null || output == null) {
									throw new IOException("no stream");
								}

								byte[] buffer = new byte[4096];
								int length;
								while ((length = input.read(buffer)) != -1) {
									output.write(buffer, 0, length);
								}

								output.flush();
								success = true;
							} finally {
								if (output != null) {
									output.close();
								}

							}

						} catch (Exception e) {
							success = false;
						} finally {
							if (input != null) {
								try {
									input.close();

								} catch (Exception e) {
									success = false;
								}
							}

						}

						// Only a complete copy is published; a failed one is removed.
						if (!success) {
							resolver.delete(uri, null, null);
							return Boolean.FALSE;
						}
						// Cleared so the update below changes only IS_PENDING and leaves the name
						// and path as inserted.
						values.clear();
						values.put(MediaStore.MediaColumns.IS_PENDING, 0);
						resolver.update(uri, values, null, null);
					}

				} else {
					// Before Q the file is written directly into the public Pictures/OldChat
					// directory.
					File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
					File oldchatDir = new File(picturesDir, "OldChat");
					// If the directory neither exists nor can be created, nothing is written and
					// the result is FALSE.
					if (oldchatDir.exists() || oldchatDir.mkdirs()) {
						File destination = new File(oldchatDir, fileName);
						InputStream input = null;
						try {
							input = ChatUtils.openRemoteStream(url, cached);
							FileOutputStream output = new FileOutputStream(destination);
							try {
								if (input != null) {
									byte[] buffer = new byte[4096];
									int length;
									while ((length = input.read(buffer)) != -1) {
										output.write(buffer, 0, length);
									}

									output.flush();
									success = true;
								}
							} finally {
								output.close();
							}

						} catch (Exception e) {
							success = false;
						} finally {
							if (input != null) {
								try {
									input.close();
								} catch (Exception e) {
									success = false;
								}
							}

						}

						if (success) {
							// Registers the new file with the media scanner, so galleries list it
							// without a rescan.
							MediaScannerConnection.scanFile(context, new String[]{destination.getAbsolutePath()}, null, null);
						}
					}
				}
			}
		}

		return Boolean.valueOf(success);
	}

	/**
	 * Modes 1 and 3 report the same way; a null result counts as failure.
	 */
	public final void notifyResult(Boolean success) {
		switch (this.mode) {
			case 1: {
				ToastResultCallback callback = (ToastResultCallback) this.host;
				if (callback != null) {
					callback.showResultToast(success != null && success.booleanValue());
				}
				return;
			}
			default: {
				ToastResultCallback callback = (ToastResultCallback) this.host;
				if (callback != null) {
					callback.showResultToast(success != null && success.booleanValue());
				}
				return;
			}
		}

	}

	/**
	 * Mode 0 returns a FilePair. Modes 1 and 3 return a Boolean, and the rest return a File or
	 * null. Each shape matches the cast in onPostExecute.
	 */
	@Override
	public final Object doInBackground(Object[] args) {
		switch (this.mode) {
			case 0: {
				ChatActivity activity = (ChatActivity) this.host;
				Uri uri = (Uri) this.target;
				File videoFile = null;
				File thumbnail = null;
				File result = null;
				if (activity != null && uri != null) {
					// A timestamped name in cache/video_cache keeps repeated picks from
					// overwriting each other.
					File cacheDir = new File(activity.getCacheDir(), "video_cache");
					if (!cacheDir.exists()) {
						cacheDir.mkdirs();
					}
					videoFile = new File(cacheDir, "video_" + System.currentTimeMillis() + ".mp4");
					InputStream input = null;
					OutputStream output = null;
					try {
						input = activity.getContentResolver().openInputStream(uri);
						output = new FileOutputStream(videoFile);

						byte[] buffer = new byte[8192];
						int length;
						while ((length = input.read(buffer)) != -1) {
							output.write(buffer, 0, length);
						}
						output.flush();

					} catch (Exception e) {
						// A null file marks a failed copy, so the rest is skipped and an empty
						// FilePair is returned.
						videoFile = null;

					} finally {
						if (input != null) {
							try {
								input.close();

							} catch (Exception e) {
							}
						}

						if (output != null) {
							try {
								output.close();

							} catch (Exception e) {
							}
						}

					}

					if (videoFile != null && videoFile.exists()) {
						// Duration is in milliseconds. If it can't be read it stays 0, so only the
						// size check can trigger trimming.
						long videoDuration = 0L;
						if (videoFile.exists()) {
							MediaMetadataRetriever retriever = null;
							try {
								retriever = new MediaMetadataRetriever();
								retriever.setDataSource(videoFile.getAbsolutePath());
								String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
								if (duration != null && duration.length() > 0) {
									videoDuration = Long.parseLong(duration);
								}

							} catch (Exception e) {
							} finally {
								if (retriever != null) {
									try {
										retriever.release();

									} catch (Exception e) {
									}
								}

							}

						}

						// Videos over 30 s or 200 MB are trimmed when the platform supports it
						boolean shouldTrim = videoDuration > 30000 || videoFile.length() > 209715200L;
						// 209715200 is 200 × 1024 × 1024 bytes. VideoUtils.trimVideo is called
						// only on API 18 and above; below that the video is kept whole.
						if (shouldTrim && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
							File trimmed = new File(activity.getCacheDir(), "video_trim_" + System.currentTimeMillis() + ".mp4");
							// The trimmed copy replaces the original only if it exists, is
							// non-empty and is smaller. Otherwise it is deleted and the original
							// is kept.
							if (VideoUtils.trimVideo(videoFile, trimmed) && trimmed.exists() && trimmed.length() > 0
									&& (videoFile.length() <= 0 || trimmed.length() < videoFile.length())) {
								videoFile.delete();
								videoFile = trimmed;
							} else {
								trimmed.delete();
							}
						}

						if (videoFile != null && videoFile.exists()) {
							result = videoFile;
						}
					}
				}

				// There are three outcomes. With no usable file the pair is (null, null, true). A
				// file still over 200 MB gives (file, null, true). Otherwise the result is (file,
				// thumbnail or null, false).
				boolean replace = result != null && result.exists();
				if (!replace) {
					return new FilePair(null, null, true);
				}
				else if (result.length() > 209715200L) {
					return new FilePair(result, null, true);
				}
				else if (activity != null && result.exists()) {
					MediaMetadataRetriever retriever = null;
					Bitmap frame = null;
					try {
						retriever = new MediaMetadataRetriever();
						retriever.setDataSource(result.getAbsolutePath());
						// Grabs the frame at 1,000,000 microseconds, one second into the video.
						frame = retriever.getFrameAtTime(1000000L);
					} catch (Exception e) {
						frame = null;
					} finally {
						try {
							if (retriever != null) {
								retriever.release();
							}
						} catch (Exception e) {
						}
					}

					if (frame != null) {
						int srcW = frame.getWidth();
						int srcH = frame.getHeight();
						// Scales the longer edge down to 240. Example: 1920×1080 gives a ratio of
						// 0.125, so the frame becomes 240×135. Smaller frames are kept as they
						// are.
						int maxEdge = Math.max(srcW, srcH);
						int target = 240;
						Bitmap scaled = frame;
						if (maxEdge > target) {
							float ratio = (float) target / maxEdge;
							int w = Math.round(srcW * ratio);
							int h = Math.round(srcH * ratio);
							scaled = Bitmap.createScaledBitmap(frame, w, h, true);
						}

						// The original frame is recycled only when scaling produced a new bitmap;
						// otherwise scaled still uses it.
						if (scaled != frame) {
							frame.recycle();
						}

						File file = new File(activity.getCacheDir(), "video_thumb_" + System.currentTimeMillis() + ".jpg");
						// This evaluates to 60, so each thumbnail starts at JPEG quality 60.
						int quality = Math.max(40, Math.min(60, 100));
						boolean ok = false;
						if (scaled != null) {
							try {
								FileOutputStream out = new FileOutputStream(file);
								ok = scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
								out.flush();
								out.close();
							} catch (Exception e) {
								ok = false;
							}
						}

						// Lower the quality step by step until the thumbnail fits in 10 KB
						if (ok) {
							int retry = 0;
							// Quality goes 60, 50, 40 and then stops at the floor of 40. At most
							// two recompressions happen, so the limit of 6 never applies, and a
							// file still over 10 KB at 40 is kept.
							while (retry < 6 && file.length() > 10240 && quality > 40) {
								quality = Math.max(40, quality - 10);
								retry++;
								try {
									if (scaled != null) {
										FileOutputStream out = new FileOutputStream(file);
										ok = scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
										out.flush();
										out.close();
									} else {
										ok = false;
									}
								} catch (Exception e) {
									ok = false;
								}
							}
						}

						if (scaled != null) {
							scaled.recycle();
						}

						// Any failed compression leaves no thumbnail, and the video is then sent
						// without one.
						thumbnail = ok ? file : null;
					}

				}

				return new FilePair(result, thumbnail, false);
			}
			// Both save modes share saveMedia; its mode switch tells them apart.
			case 1:
				return saveMedia();
			case 3:
				return saveMedia();
			default:
				return downloadApk();
		}
	}

	@Override
	public final void onPostExecute(Object result) {
		switch (this.mode) {
			case 0: {
				FilePair pair = (FilePair) result;
				// A null source means the copy failed, so the bar is hidden and a send-failed
				// toast is shown. The replace flag set in doInBackground marks a video too large
				// to send.
				if (pair != null && pair.source != null) {
					if (!pair.replace) {
						ChatActivity activity = (ChatActivity) this.host;
						String name = ChatActivity.fileNameOf((String) this.payload);
						String title = TextUtils.isEmpty(name) ? activity.getString(R.string.chat_video) : name;
						// The callback carries the pair and title. If there is a thumbnail it goes
						// to uploadImage first; otherwise the callback is called directly.
						TaskCallback callback = new TaskCallback(activity, pair, title, 5);
						File thumbnail = pair.destination;
						if (thumbnail != null && thumbnail.exists()) {
							ChatUtils.uploadImage(activity, Uri.fromFile(thumbnail), callback);
							return;
						}
						// With no thumbnail the callback gets an empty string.
						callback.onStringResult("");
						return;
					}

					((ChatActivity) this.host).hideFileUploadBar();
					// The temp files from the pair are removed before the too-large toast.
					ChatActivity.deleteTempFiles((ChatActivity) this.host, pair);
					Toast.makeText((ChatActivity) this.host, R.string.chat_file_too_large, Toast.LENGTH_SHORT).show();
					return;
				}

				((ChatActivity) this.host).hideFileUploadBar();
				Toast.makeText((ChatActivity) this.host, R.string.message_send_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			case 1:
				notifyResult((Boolean) result);
				return;
			case 3:
				notifyResult((Boolean) result);
				return;
			default: {
				File downloadedFile = (File) result;
				// Dismisses the dialog created in onPreExecute before any toast or installer
				// screen appears.
				if (this.host != null) {
					((ProgressDialog) this.host).dismiss();
				}

				Activity activity = (Activity) this.target;
				if (downloadedFile == null) {
					Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
				}
				else if (activity != null && downloadedFile.exists()) {
					// From Android O, installing needs the per-app unknown-sources grant. Without
					// it the user is sent to that settings screen, and the APK stays on disk.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
						activity.startActivity(
								new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse("package:" + activity.getPackageName())));
						Toast.makeText(activity, R.string.update_need_permission, Toast.LENGTH_SHORT).show();

					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri;
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
							// From Android N, file Uris can't be passed to other apps, so a
							// FileProvider Uri is used. Its authority must match the provider
							// declared for this package, and the read grant lets the installer
							// open it.
							uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", downloadedFile);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						} else {
							uri = Uri.fromFile(downloadedFile);
						}

						intent.setDataAndType(uri, "application/vnd.android.package-archive");
						activity.startActivity(intent);
					}

				}

			}
		}

	}

	/**
	 * Only mode 4 shows UI before work starts: a non-cancelable horizontal dialog that stays
	 * indeterminate until progress arrives.
	 */
	@Override
	public final void onPreExecute() {
		switch (this.mode) {
			case 4: {
				this.host = new ProgressDialog((Activity) this.target);
				((ProgressDialog) this.host).setTitle(R.string.update_downloading);
				((ProgressDialog) this.host).setProgressStyle(1);
				((ProgressDialog) this.host).setCancelable(false);
				((ProgressDialog) this.host).setIndeterminate(true);
				((ProgressDialog) this.host).show();
				return;
			}
			default: {
				super.onPreExecute();
			}
		}

	}

	/**
	 * Only mode 4 reacts. The first positive percentage switches the dialog out of indeterminate
	 * mode, and each later value moves the bar.
	 */
	@Override
	public final void onProgressUpdate(Object[] values) {
		switch (this.mode) {
			case 4: {
				Integer[] progress = (Integer[]) values;
				if (this.host != null && progress != null && progress.length != 0) {
					int value = progress[0].intValue();
					if (value > 0) {
						((ProgressDialog) this.host).setIndeterminate(false);
						((ProgressDialog) this.host).setProgress(value);
					}

				}

				return;
			}
			default: {
				super.onProgressUpdate(values);
			}
		}

	}
}
