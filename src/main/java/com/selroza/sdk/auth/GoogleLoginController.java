/*
 * Drives a browser-based Google login for one host Activity. start asks the server for a task on a
 * single-thread executor, and each response is posted back to the main looper. There the Task is
 * created, saved to private preferences, and the system browser is opened. query then polls with
 * the task's claim payload until the server reports completed, the deadline passes, or an error
 * code ends the task. Lifecycle callbacks stop polling while the host is paused and resume it on
 * return, and a generation counter makes replies to superseded requests drop themselves.
 */
package com.selroza.sdk.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.UConstants;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Google browser-login flow bound to a host Activity. */
public final class GoogleLoginController implements Application.ActivityLifecycleCallbacks {
    /**
     * Callbacks for the host UI; onState carries a state key, a user-facing message and whether a
     * task is still held.
     */
    public interface Listener {
        void onState(String state, String message, boolean hasTask);
        void onLogin(JSONObject login);
        void onHostResumed();
        void onHostDestroyed();
    }

    private final Activity activity;
    private final Listener listener;
    private final GoogleAuthApi api = new GoogleAuthApi();
    private final SharedPreferences preferences;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can remove any pending poll before another is
     * posted.
     */
    private final Runnable poll = this::query;

    private GoogleAuthProtocol.Task task;
    /**
     * Starts true; only the host's pause and resume callbacks change it.
     */
    private boolean foreground = true;
    /**
     * Set when openBrowser is called while paused, so the browser opens on the next resume
     * instead.
     */
    private boolean openWhenResumed;
    private boolean inFlight;
    private boolean creating;
    private boolean closed;
    /**
     * A validated login received while paused, delivered by the next query once the host is in the
     * foreground.
     */
    private JSONObject deferredLogin;
    /**
     * Reused across start retries after network failures, so the server sees the same request_id.
     * It is cleared when task creation fails and by cancel.
     */
    private String startRequestId;
    /**
     * Incremented by start, cancel and close. A reply whose captured value no longer equals this
     * one is ignored.
     */
    private long generation;

    public GoogleLoginController(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        preferences = activity.getSharedPreferences("aiqu_google_auth", Context.MODE_PRIVATE);
        // Registered here and unregistered only in close, so close must run for the callbacks to
        // stop.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void start() {
        // One request at a time: a running query or task creation makes start a no-op.
        if (closed || inFlight) return;
        if (creating) return;
        // With a task already held, start only checks its status instead of creating another.
        if (task != null) {
            query();
            return;
        }
        final JSONObject context;
        try {
            context = context();
            if (startRequestId == null) startRequestId = UUID.randomUUID().toString();
            context.put("request_id", startRequestId);
        } catch (Exception e) {
            state("error", "\u767b\u5f55\u4fe1\u606f\u5c1a\u672a\u51c6\u5907\u597d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            return;
        }
        // Bumping generation invalidates replies from any earlier start still in flight.
        final long requestGeneration = ++generation;
        creating = true;
        state("creating", "\u6b63\u5728\u51c6\u5907 Google \u767b\u5f55");
        executor.execute(() -> {
            try {
                JSONObject response = api.request("/login/googleStart", context);
                main.post(() -> {
                    // Drops the reply if cancel or close ran while the request was out.
                    if (!active(requestGeneration)) return;
                    creating = false;
                    trace("googleStart_code_" + response.optInt("code"), null);
                    if (response.optInt("code") != 1) {
                        failure(response);
                        return;
                    }
                    try {
                        // The game or device context may have changed during the request. A
                        // mismatch lands in the catch below and discards the task.
                        if (!GoogleAuthProtocol.sameContext(context, context())) {
                            throw new Exception();
                        }
                        task = GoogleAuthProtocol.Task.create(context, response.getJSONObject("data"),
                                UUID.randomUUID().toString(), System.currentTimeMillis());
                        // commit writes synchronously, so the task is stored before the browser
                        // opens. A failed write aborts instead of leaving an unsaved task.
                        if (!preferences.edit().putString("task", task.persist().toString()).commit()) {
                            throw new Exception("cannot_save_task");
                        }
                        state("waiting", "\u8bf7\u5728\u7cfb\u7edf\u6d4f\u89c8\u5668\u5b8c\u6210 Google \u6388\u6743\uff0c\u7136\u540e\u5207\u56de\u6e38\u620f");
                        openBrowser();
                    } catch (Exception error) {
                        trace("create_task_failed", error);
                        // Clears startRequestId too, so the next start sends a new request_id.
                        task = null;
                        startRequestId = null;
                        preferences.edit().remove("task").apply();
                        state("error", "\u6388\u6743\u4fe1\u606f\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u767b\u5f55");
                    }
                });
            } catch (Exception error) {
                trace("googleStart_request_failed", error);
                // A network failure keeps startRequestId, so a retry repeats the same request_id.
                main.post(() -> {
                    if (!active(requestGeneration)) return;
                    creating = false;
                    state("network", "\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\u767b\u5f55\u670d\u52a1\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                });
            }
        });
    }

    public boolean restore() {
        // Returns true without reading storage when a task is already held. After close, it only
        // reports whether one is held.
        if (closed || task != null) return task != null;
        String value = preferences.getString("task", "");
        if (value.isEmpty()) return false;
        try {
            // Task.restore throws if the saved context no longer matches the current one, and the
            // catch then deletes the saved task. Within the grace period below, a task whose
            // deadline passed four minutes ago is still restored. Its first query then ends it as
            // expired if the server still reports pending.
            task = GoogleAuthProtocol.Task.restore(new JSONObject(value), context());
            // Saved tasks stay usable for five minutes past their local deadline.
            if (System.currentTimeMillis() > task.localDeadline + 300000L) throw new Exception();
            state("waiting", "\u8bf7\u5728\u7cfb\u7edf\u6d4f\u89c8\u5668\u5b8c\u6210 Google \u6388\u6743\uff0c\u7136\u540e\u5207\u56de\u6e38\u620f");
            // Polls on a later main-loop turn rather than calling query directly.
            main.post(poll);
            return true;
        } catch (Exception ignore) {
            preferences.edit().remove("task").apply();
            task = null;
            return false;
        }
    }

    public void openBrowser() {
        if (closed || task == null) return;
        // The browser is never launched from the background; the launch is deferred until
        // onActivityResumed.
        if (!foreground) {
            openWhenResumed = true;
            return;
        }
        // Past the local deadline, query asks the server for the final status instead of opening
        // the page.
        if (System.currentTimeMillis() >= task.localDeadline) {
            query();
            return;
        }
        try {
            // The URL is checked again right before launch, so a stored task with an invalid URL
            // never reaches the browser.
            GoogleAuthProtocol.validateAuthorizeUrl(task.authorizeUrl, task.taskId, task.expiresAt);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(task.authorizeUrl));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);
            trace("browser_opened", null);
            openWhenResumed = false;
            // Starts polling after the task's interval, e.g. 2 seconds with the default.
            schedule(task.pollSeconds);
        } catch (Exception error) {
            trace("open_browser_failed", error);
            openWhenResumed = false;
            state("network", "\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u6d4f\u89c8\u5668\uff0c\u8bf7\u68c0\u67e5\u6d4f\u89c8\u5668\u540e\u91cd\u8bd5");
        }
    }

    public void query() {
        // Polling needs the foreground, no request running and a task. If any condition is
        // missing, the call is a no-op until resume or a later schedule calls it again.
        if (closed || !foreground || inFlight || creating || task == null) return;
        // Removes a queued poll so a manual call and a timed one cannot both run.
        main.removeCallbacks(poll);
        // A login held back while paused is delivered without another network request.
        if (deferredLogin != null) {
            complete(deferredLogin);
            return;
        }
        // The task and generation are captured so the reply can tell whether this task is still
        // current.
        final GoogleAuthProtocol.Task current = task;
        final long requestGeneration = generation;
        final JSONObject context;
        try {
            // A changed game or device context ends the task rather than claiming it for another
            // context.
            if (!GoogleAuthProtocol.sameContext(current.context, context())) {
                terminal("error", "\u6e38\u620f\u767b\u5f55\u4fe1\u606f\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u767b\u5f55");
                return;
            }
            context = current.claim();
        } catch (Exception error) {
            terminal("error", "\u65e0\u6cd5\u786e\u8ba4\u6388\u6743\u72b6\u6001\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u767b\u5f55");
            return;
        }
        inFlight = true;
        state("checking", "\u6b63\u5728\u786e\u8ba4 Google \u6388\u6743\u7ed3\u679c");
        executor.execute(() -> {
            try {
                JSONObject response = api.request("/login/googleResult", context);
                main.post(() -> {
                    // Stale replies are ignored when cancel or close changed the generation or
                    // another task replaced this one.
                    if (!active(requestGeneration) || task != current) return;
                    inFlight = false;
                    if (response.optInt("code") != 1) {
                        failure(response);
                        return;
                    }
                    try {
                        JSONObject data = response.getJSONObject("data");
                        String status = data.getString("status");
                        if ("completed".equals(status)) {
                            JSONObject login = GoogleAuthProtocol.validateLogin(data.getJSONObject("login"));
                            // A result that arrives after the host paused is kept in deferredLogin
                            // and delivered by the query that follows the next resume.
                            if (foreground) {
                                complete(login);
                            } else {
                                deferredLogin = login;
                            }
                        } else if ("pending".equals(status)) {
                            if (System.currentTimeMillis() < current.localDeadline) {
                                state("waiting", "\u5c1a\u672a\u6536\u5230\u6388\u6743\u7ed3\u679c\uff0c\u8bf7\u5b8c\u6210\u540e\u624b\u52a8\u5207\u56de\u6e38\u620f");
                                // The server's retry_after overrides the task interval; schedule
                                // still clamps it to 2..60 seconds.
                                schedule(data.optInt("retry_after", current.pollSeconds));
                            } else {
                                terminal("expired", "\u6388\u6743\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77 Google \u767b\u5f55");
                            }
                        } else {
                            terminal("error", "\u65e0\u6cd5\u786e\u8ba4\u6388\u6743\u72b6\u6001\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u767b\u5f55");
                        }
                    } catch (Exception error) {
                        state("network", "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u767b\u5f55\u7ed3\u679c\uff0c\u8bf7\u91cd\u8bd5");
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!active(requestGeneration) || task != current) return;
                    inFlight = false;
                    state("network", "\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
                });
            }
        });
    }

    public void cancel() {
        // Bumping generation first makes every in-flight reply drop itself in its active check.
        generation++;
        main.removeCallbacks(poll);
        // commit removes the saved task synchronously, so restore cannot revive it.
        preferences.edit().remove("task").commit();
        task = null;
        deferredLogin = null;
        creating = false;
        inFlight = false;
        openWhenResumed = false;
        startRequestId = null;
    }

    /**
     * close(false) keeps the saved task in preferences so a new controller can restore it;
     * close(true) deletes it first.
     */
    public void close(boolean cancelPending) {
        if (closed) return;
        if (cancelPending) cancel();
        closed = true;
        generation++;
        // Clears every queued poll and every posted reply. shutdownNow also attempts to interrupt
        // a running request.
        main.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    private boolean active(long requestGeneration) {
        return !closed && generation == requestGeneration;
    }

    private void complete(JSONObject login) {
        try {
            // The context is checked once more before the login is handed out; a mismatch ends the
            // task instead.
            if (task == null || !GoogleAuthProtocol.sameContext(task.context, context())) {
                terminal("error", "\u6e38\u620f\u767b\u5f55\u4fe1\u606f\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u767b\u5f55");
                return;
            }
        } catch (Exception error) {
            terminal("error", "\u6e38\u620f\u767b\u5f55\u4fe1\u606f\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u767b\u5f55");
            return;
        }
        deferredLogin = null;
        // cancel runs before the listener, so the saved task is gone and the controller is idle
        // when onLogin sees the login.
        cancel();
        listener.onLogin(login);
    }

    private void terminal(String state, String message) {
        // Cancels first so that onState reports hasTask as false.
        cancel();
        state(state, message);
    }

    private void state(String state, String message) {
        if (!closed) listener.onState(state, message, task != null);
    }

    private void failure(JSONObject response) {
        int code = response.optInt("code");
        if (UConstants.isdebug) {
            String message = response.optString("msg", "");
            // In debug builds, the server message is logged only when it matches this fixed
            // pattern; other messages are never logged.
            String reason = message.matches("[A-Za-z_]+ \u53c2\u6570\u9519\u8bef")
                    ? " reason=" + message : "";
            Log.w("AiquGoogleAuth", "server_error code=" + code + reason);
        }
        // Only this code keeps the task and retries, after retry_after seconds or 5 when it is
        // absent. During start no task exists yet, so nothing is scheduled.
        if (code == 4102) {
            state("network", "\u64cd\u4f5c\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            if (task != null) {
                JSONObject data = response.optJSONObject("data");
                schedule(data == null ? 5 : data.optInt("retry_after", 5));
            }
        } else if (code == 4402) {
            terminal("expired", "\u6388\u6743\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77 Google \u767b\u5f55");
        } else if (code == 4404 || code == 4405 || code == 4010) {
            terminal("error", "\u672c\u6b21\u6388\u6743\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u767b\u5f55");
        } else if (code == 4501 || code == 4030) {
            terminal("error", "\u5f53\u524d Google \u767b\u5f55\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u4f7f\u7528\u5176\u4ed6\u767b\u5f55\u65b9\u5f0f");
        } else if (code == 4230) {
            terminal("error", "\u6b64\u8d26\u53f7\u6682\u65f6\u65e0\u6cd5\u767b\u5f55\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d");
        } else if (code == 4401 || code == 4000) {
            terminal("error", "Google \u6388\u6743\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u767b\u5f55");
        } else {
            state("network", "\u767b\u5f55\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
    }

    private JSONObject context() throws Exception {
        // Builds the eight fields that sameContext compares, from the SDK's shared statics and the
        // host Activity.
        JSONObject context = new JSONObject()
                .put("gameid", WancmsSDKAppService.gameid)
                .put("appid", WancmsSDKAppService.appid)
                .put("cpsname", WancmsSDKAppService.agentid)
                .put("package_name", activity.getPackageName())
                .put("sdk_version", "11.2.0")
                .put("device_type", String.valueOf(WancmsSDKAppService.dm.device))
                .put("imei", AppUtil.getUniqueId(activity))
                .put("isSimulator", WancmsSDKAppService.dm.isSimulator);
        for (String key : new String[]{"gameid","appid","cpsname","package_name",
                "sdk_version","device_type","imei","isSimulator"}) {
            // Called only for its checks: every field must be a non-blank string of at most 4096
            // characters, or the exception reaches the caller.
            GoogleAuthProtocol.text(context, key);
        }
        return context;
    }

    private void schedule(int seconds) {
        main.removeCallbacks(poll);
        if (!closed && foreground && task != null) {
            // Clamps the delay to 2..60 seconds, so retry_after 0 waits 2 seconds and 120 waits
            // 60. In the background nothing is posted, and the next resume queries instead.
            main.postDelayed(poll, Math.max(2, Math.min(60, seconds)) * 1000L);
        }
    }

    private static void trace(String label, Exception error) {
        if (UConstants.isdebug) {
            // Only the label and the exception's class name are logged, never its message.
            Log.d("AiquGoogleAuth", label + (error == null ? ""
                    : " kind=" + error.getClass().getSimpleName()));
        }
    }

    @Override public void onActivityCreated(Activity target, Bundle bundle) {}
    @Override public void onActivityStarted(Activity target) {}
    @Override public void onActivityStopped(Activity target) {}
    @Override public void onActivitySaveInstanceState(Activity target, Bundle bundle) {}
    @Override public void onActivityResumed(Activity target) {
        // Only the host Activity counts; callbacks for other Activities in the app are ignored.
        if (target == activity) {
            if (closed) return;
            foreground = true;
            listener.onHostResumed();
            // A deferred browser launch takes priority. Otherwise, resuming checks the task
            // status, which also delivers a deferred login.
            if (openWhenResumed) openBrowser(); else query();
        }
    }
    @Override public void onActivityPaused(Activity target) {
        // Pausing stops timed polls; a request already running still completes, and its reply is
        // still handled.
        if (target == activity) { foreground = false; main.removeCallbacks(poll); }
    }
    @Override public void onActivityDestroyed(Activity target) {
        // close(false) keeps the saved task so a later controller can restore it.
        if (target == activity) { close(false); listener.onHostDestroyed(); }
    }
}
