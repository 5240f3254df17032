/*
 * Base screen for the app's activities, with three shared services. It holds two process-wide LRU
 * caches, for bitmaps and for JSON nodes, created by the first onCreate and reused by every later
 * activity. It shows one modal loading dialog through startAnimation and stopAnimation, guarded by
 * a busy flag. While resumed, it turns local "pushReceived" broadcasts into snackbars, and
 * subclasses react through refreshMessageCounter and afterPushHandle. onActivityResult unwinds the
 * back stack when a result names a different activity.
 */
package com.evverex.hire.localguide;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.businessLogic.InboxManager;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;

public class BaseActivity extends AppCompatActivity {
  /**
   * Anchor for push snackbars when a subclass sets it; otherwise the content view is used.
   */
  protected CoordinatorLayout coordinatorLayout;
  /**
   * Static, so it is shared by all activities and stays null until some BaseActivity.onCreate has
   * run; the cache methods depend on that order.
   */
  private static LruCache<String, Bitmap> mMemoryCacheForBitmap;
  /**
   * Budget is memClass / 20 and every entry weighs 2, so a 262144 KB heap gives 13107 units, room
   * for 6553 nodes.
   */
  private static LruCache<String, JsonNode> mMemoryCacheForJsonNode;
  /**
   * True while the loading dialog is showing; it is read and written only inside the synchronized
   * start and stop methods.
   */
  private boolean _busy;
  private Dialog dialogStartAnimation;
  private Snackbar snackbar;

  /**
   * The first value stored for a key wins; a later add under the same key is ignored while the
   * entry is still cached.
   */
  public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
    if (getBitmapFromMemCache(key) == null) {
      mMemoryCacheForBitmap.put(key, bitmap);
    }
  }

  public Bitmap getBitmapFromMemCache(String key) {
    return mMemoryCacheForBitmap.get(key);
  }

  public void addJsonNodeToMemoryCache(String key, JsonNode jsonNode) {
    if (getJsonNodeFromMemCache(key) == null) {
      mMemoryCacheForJsonNode.put(key, jsonNode);
    }
  }

  public JsonNode getJsonNodeFromMemCache(String key) {
    return mMemoryCacheForJsonNode.get(key);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The screen is locked to portrait unless the enableLandscape resource is true.
    if(!getResources().getBoolean(R.bool.enableLandscape)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Get max available VM memory, exceeding this amount will throw an
    // OutOfMemory exception. Stored in kilobytes as LruCache takes an
    // int in its constructor.
    final int memClass
      = (int) (Runtime.getRuntime().maxMemory() / 1024);

    // Use 1/8th of the available memory for this memory cache.
    final int cacheSize = memClass / 8;
    // Created only when null, so each new activity reuses the existing cache. With a 256 MB heap,
    // memClass is 262144 and the bitmap budget is 32768 KB.
    if(mMemoryCacheForBitmap == null) {
      mMemoryCacheForBitmap = new LruCache<String, Bitmap>(cacheSize) {
        // A bitmap's weight is its byte count in whole kilobytes, rounded down, so a bitmap under
        // 1024 bytes weighs 0 against the budget.
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
          // The cache size will be measured in kilobytes rather than
          // number of items.
          return bitmap.getByteCount() / 1024;
        }
      };
    }

    final int jsonNodeCacheSize = memClass / 20;
    if(mMemoryCacheForJsonNode == null) {
      mMemoryCacheForJsonNode = new LruCache<String, JsonNode>(jsonNodeCacheSize) {
        // Each node weighs a flat 2 units whatever its size, so this budget limits the number of
        // entries.
        @Override
        protected int sizeOf(String key, JsonNode jsonNode) {
          return 2;
        }
      };
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
    // The receiver is registered here and removed in onPause, so only the foreground activity
    // reacts to pushes.
    LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
      new IntentFilter("pushReceived"));
  }

  @Override
  protected void onPause() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    // The snackbar is indefinite, so it is dismissed on pause to keep it from lingering.
    if(snackbar != null){
      snackbar.dismiss();
    }
    super.onPause();
  }

  private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String message = intent.getStringExtra("data");
      try {
        // Missing or malformed JSON, or JSON that is not an object, fails the cast or the parse
        // and is dropped silently; the raw message is logged either way.
        ObjectNode data = (ObjectNode) Constants.objectMapper.readTree(message);
        handlePushMessage(data);
      } catch (Exception ignored) {}
      Log.d("receiver", "Got message: " + message);
    }
  };

  /**
   * Works only while logged in, on a worker thread. Type "1" is skipped when its id is the current
   * user. Type "2" is skipped when its inbox is the current user; otherwise it refreshes the inbox
   * and counter. Other types reach the UI step with a null message and show nothing, and a missing
   * "t" throws inside the try and is ignored.
   */
  protected void handlePushMessage(final ObjectNode data) {
    if (LoginManager.getInstance().isLogged()) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // Null when the push has no inbox field; the snackbar action later uses this to choose
            // between Chat and Inbox.
            final String inbox = data.path("inbox").asText(null);
            final String t = data.get("t").asText();
            String currentId;
            switch (t) {
              case "1":
                currentId = data.path("id").asText();
                if (LoginManager.getInstance().getUserId().equals(currentId)) {
                  return;
                }
                break;
              case "2":
                if (LoginManager.getInstance().getUserId().equals(inbox)) {
                  return;
                }
                InboxManager.refreshInbox();
                // This hook runs on the worker thread, so overrides that touch views must post to
                // the UI thread themselves.
                refreshMessageCounter();
                break;
            }
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                String message = null;
                switch (t) {
                  case "1":
                    message = data.path("message").asText();
                    break;
                  case "2":
                    message = getString(R.string.newMessageReceived);
                    break;
                }
                if (message != null) {

                  // A screen without a coordinator layout shows it in its content view.
                  snackbar = Snackbar.make(coordinatorLayout != null ? coordinatorLayout : findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);

                  switch (t) {
                    case "1":
                      break;
                    case "2":
                      // The action opens the chat with the sender when an inbox id came with the
                      // push, and the inbox list otherwise, both with request code 123.
                      snackbar.setAction(getString(R.string.open), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          if (inbox != null) {
                            Intent intent = new Intent(BaseActivity.this, Chat.class);
                            intent.putExtra("senderId", inbox);
                            startActivityForResult(intent, 123);
                          } else {
                            Intent intent = new Intent(BaseActivity.this, Inbox.class);
                            startActivityForResult(intent, 123);
                          }
                        }
                      });
                      break;
                  }
                  snackbar.show();
                  // Subclass hook, called only after a snackbar has actually been shown.
                  afterPushHandle();
                  // This snackbar, not a newer one, is dismissed after 15 seconds. An exception
                  // from dismiss is ignored.
                  final Snackbar shown = snackbar;
                  new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      try {
                        shown.dismiss();
                      }catch(Exception ignored){}
                    }
                  }, 15000);
                }
              }
            });
          } catch (Exception ignored) {}
        }
      }).start();
    }
  }

  /**
   * Empty by default; subclasses that display an unread count override it.
   */
  protected void refreshMessageCounter(){
  }

  protected void afterPushHandle(){
  }

  /**
   * The first call hides the keyboard and shows a non-cancelable, untitled, transparent dialog.
   * While already busy, a call only replaces the text, and only when the message is non-null.
   */
  public synchronized void startAnimation(String message) {
    if (!_busy) {
      _busy = true;
      try {
        InputMethodManager imm = (InputMethodManager) getSystemService(
          Context.INPUT_METHOD_SERVICE);
        ViewGroup view = (ViewGroup) this.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      } catch (Exception e) {
        e.printStackTrace();
      }
      dialogStartAnimation = new Dialog(this);
      dialogStartAnimation.setCancelable(false);
      dialogStartAnimation.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialogStartAnimation.setContentView(R.layout.loading_start_animation);
      TextView startAnimationLoadingText = dialogStartAnimation.findViewById(R.id.startAnimationLoadingText);
      startAnimationLoadingText.setText(message);
      dialogStartAnimation.getWindow().setBackgroundDrawableResource(R.color.transparent);
      dialogStartAnimation.show();
    } else if(message != null){
      TextView startAnimationLoadingText = dialogStartAnimation.findViewById(R.id.startAnimationLoadingText);
      startAnimationLoadingText.setText(message);
    }
  }

  /**
   * Does nothing unless the dialog is showing, so extra calls are harmless no-ops.
   */
  public synchronized void stopAnimation() {
    if (_busy) {
      _busy = false;
      dialogStartAnimation.dismiss();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }


  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
  }

  /**
   * A result carrying an activityName that differs from this class's simple name is passed to the
   * parent with result code 12, and this screen finishes. Example: activityName "Inbox" returning
   * into Chat makes Chat finish and hand the same intent on. A matching name stops the chain here
   * without calling super. A result with no data or no name goes to super with null data.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(data != null){
      String activityName = data.getStringExtra("activityName");
      if(activityName != null) {
        if(!this.getClass().getSimpleName().equals(activityName)) {
          setResult(12, data);
          finish();
        }
      } else {
        super.onActivityResult(requestCode, resultCode, null);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, null);
    }

  }
}
