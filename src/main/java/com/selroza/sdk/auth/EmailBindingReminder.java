/*
 * Decides whether to show an email-binding reminder at most once per 24-hour interval, and builds
 * the per-account preference key under which the last shown time is stored.
 */
package com.selroza.sdk.auth;

public final class EmailBindingReminder {
  public static final long INTERVAL_MILLIS = 24L * 60L * 60L * 1000L;

  private EmailBindingReminder() {}

  public static String preferenceKey(String uid, String appId) {
    if (uid == null || uid.isEmpty() || appId == null || appId.isEmpty()) {
      throw new IllegalArgumentException("Missing main account or appid");
    }
    // Length prefixes keep distinct uid/appid pairs from colliding.
    return "login_bind_email_" + uid.length() + ":" + uid
        + appId.length() + ":" + appId;
  }

  public static boolean shouldShow(
      String boundEmail,
      boolean skipRequested,
      String storedTime,
      long now
  ) {
    if (skipRequested) {
      return false;
    }
    if (boundEmail != null && !boundEmail.trim().isEmpty()) {
      return false;
    }
    // A null or unparsable stored time counts as 0 and shows the reminder. A stored time later
    // than now also shows it. Otherwise the reminder shows once at least INTERVAL_MILLIS have
    // passed.
    long last = 0L;
    try {
      last = Long.parseLong(storedTime);
    } catch (NumberFormatException ignored) {}
    return last <= 0L || now < last || now - last >= INTERVAL_MILLIS;
  }
}
