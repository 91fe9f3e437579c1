/*
 * Shows the signed-in user's moments in a paged list and uploads an image picked by the user.
 * onCreateView wires the adapter's callbacks back to this fragment, onResume rebinds the user row
 * and reloads from the start, and loadMoments requests pages of 10 beginning at loadedCount. Each
 * request takes a fresh id from requestCounter, stored in activeRequestId, and MomentsLoadCallback
 * drops any response whose id no longer matches, while the loading flag stops requests from
 * overlapping. onDestroyView bumps the id and clears the view fields, so responses arriving late
 * touch no views.
 */
package app.actions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.MomentsAdapter;
import api.ApiClient;
import app.chat.model.UserProfile;
import app.net.ModelParser;
import app.oldchat.callbacks.TaskCallback;
import app.ui.ActionDispatcher;
import com.lanvonia.oldchat.re.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class MomentsFragment extends android.support.v4.app.Fragment {
   public static final int NONE_ID;
   public MomentsAdapter adapter;
   public TextView emptyView;
   public ProgressBar loadingView;
   public ActionDispatcher sessionHelper;
   /**
    * Offset for the next page: the number of items received since the last refresh.
    */
   public int loadedCount = 0;
   /**
    * Becomes false once a page returns fewer than 10 items; a refresh sets it back to true.
    */
   public boolean hasMore = true;
   /**
    * True while a request is in flight; cleared by the callback or by onDestroyView.
    */
   public boolean loading = false;
   /**
    * Whether the last successful refresh returned no items; the error path uses it to decide
    * whether to show the empty view again.
    */
   public boolean listEmpty = false;
   public int requestCounter = 0;
   public int activeRequestId = 0;

    @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_moments, container, false);
      RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.moments_list);
      this.emptyView = (TextView)view.findViewById(R.id.moments_empty);
      this.loadingView = (ProgressBar)view.findViewById(R.id.moments_loading);
      recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
      recyclerView.setHasFixedSize(true);
      recyclerView.setItemViewCacheSize(8);
      recyclerView.setItemAnimator(null);
      this.adapter = new MomentsAdapter();
      this.adapter.itemCallback = new MomentCommentCallback(this, 0);
      this.adapter.headerListener = new MomentCommentCallback(this, 1);
      this.adapter.longClickCallback = new MomentDeleteCallback(this);
      this.adapter.loadMoreCallback = new MomentDeleteCallback(this);
      recyclerView.setAdapter(this.adapter);
    this.sessionHelper = new ActionDispatcher(this.getContext());
      return view;
   }

    @Override
   public final void onResume() {
      super.onResume();
      this.bindCurrentUser();
      // Every resume reloads from offset 0, so pages loaded beyond the first are replaced by a
      // fresh first page.
      this.loadMoments(true);
   }

    @Override
   public final void onDestroyView() {
      super.onDestroyView();
      this.loading = false;
      // Moving activeRequestId to an id that no request holds makes any in-flight callback treat
      // its response as stale.
      this.activeRequestId = ++this.requestCounter;
      if (this.adapter != null) {
         this.adapter.setLoading(false);
      }
      this.emptyView = null;
      this.loadingView = null;
   }

   public final void bindCurrentUser() {
      if (this.isAdded()) {
         UserProfile user = this.sessionHelper.loadProfile();
         this.adapter.user = user;
         // Row 0 is redrawn so it reflects the newly loaded user.
         this.adapter.notifyItemChanged(0);
         this.adapter.currentUserId = user != null ? user.phone : null;
      }
   }

   /** The same as loadMoments (the header refresh button). */
   public final void refreshFromHeader(boolean refresh) {
      loadMoments(refresh);
   }

   /** The same as loadMoments (after a moment was deleted). */
   public final void notifyDataSetChanged(boolean refresh) {
      loadMoments(refresh);
   }

   public final void loadMoments(boolean refresh) {
      if (this.isAdded() && this.getContext() != null) {
         // A refresh that arrives while a request is running only shows the spinner; no second
         // request starts, so the running one decides the result.
         if (this.loading) {
            if (refresh) {
               this.setLoadingVisible(true);
            }
            return;
         }
         UserProfile user = this.sessionHelper.loadProfile();
         if (user == null) {
            this.adapter.setMoments(new ArrayList<>(), false);
            this.setLoadingVisible(false);
            this.emptyView.setVisibility(View.VISIBLE);
            return;
         }
         // A refresh restarts paging: with 14 items loaded and hasMore false, it resets to offset
         // 0 and hasMore true so the request goes out.
         if (refresh) {
            this.loadedCount = 0;
            this.hasMore = true;
            this.setLoadingVisible(true);
         }
         // Without refresh, paging stops once hasMore is false; after pages of 10 and 4 items,
         // loadedCount is 14 and no further request is sent.
         if (!this.hasMore && !refresh) {
            return;
         }
         this.loading = true;
         this.adapter.setLoading(true);
         // The callback keeps this id and compares it with activeRequestId when the response
         // arrives.
         int requestId = ++this.requestCounter;
         this.activeRequestId = requestId;
         String userId = user.phone;
         int offset = this.loadedCount;
         MomentsLoadCallback callback = new MomentsLoadCallback(this, requestId, refresh);
         HashMap<String,String> params = new HashMap<>();
         params.put("user_tel", userId);
         params.put("offset", String.valueOf(Math.max(0, offset)));
         params.put("limit", String.valueOf(10));
         ApiClient.get("moment/list", params, new ModelParser(0), callback);
      }
   }

    @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      // A 6002 result reloads from the start, and 6001 carries the picked image in data.
      if (requestCode == 6002 && resultCode == Activity.RESULT_OK) {
         this.loadMoments(true);
      } else if (requestCode == 6001 && resultCode == Activity.RESULT_OK && data != null) {
         Uri imageUri = data.getData();
         if (imageUri != null) {
            UserProfile user = this.sessionHelper.loadProfile();
            if (user != null && this.isAdded() && this.getContext() != null) {
               // The compressed copy is uploaded when compression succeeds; either way the file
               // must be no larger than 5,242,880 bytes (5 MiB), or a toast is shown and nothing
               // is uploaded.
               File cropped = ApiClient.compressImage(this.getContext(), imageUri, 1280, 80, false, 307200L);
               if (cropped != null) {
                  if (cropped.length() > 5242880L) {
                     Toast.makeText(this.getContext(), R.string.moments_image_too_large, Toast.LENGTH_SHORT).show();
                     return;
                  }
                  imageUri = Uri.fromFile(cropped);
               } else {
                  // Could not compress: check the size of the original file instead
                  long fileSize;
                  // If the length cannot be read, fileSize stays -1, the size check passes and the
                  // original uri is uploaded.
                  if (this.getContext() != null) {
                     try (AssetFileDescriptor descriptor = this.getContext().getContentResolver().openAssetFileDescriptor(imageUri, "r")) {
                        fileSize = descriptor != null ? descriptor.getLength() : -1L;
                     } catch (Exception e) {
                        fileSize = -1L;
                     }
                  } else {
                     fileSize = -1L;
                  }
                  if (fileSize > 5242880L) {
                     Toast.makeText(this.getContext(), R.string.moments_image_too_large, Toast.LENGTH_SHORT).show();
                     return;
                  }
               }
               // The dialog cannot be cancelled by the user and is handed to TaskCallback along
               // with the user.
               ProgressDialog dialog = ProgressDialog.show(this.getContext(), null, this.getString(R.string.action_uploading), true, false);
               ApiClient.uploadImage(this.getContext(), imageUri, new TaskCallback(this, dialog, user, 12));
            }
         }
      }
   }

   public final void setLoadingVisible(boolean visible) {
      // Skips all view changes when isAdded() is false; the null checks cover views cleared in onDestroyView().
      if (this.isAdded()) {
         if (this.loadingView != null) {
            this.loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
         }
         if (visible && this.emptyView != null) {
            this.emptyView.setVisibility(View.GONE);
         }
      }
   }

   static {
      NONE_ID = 0;
   }
}
