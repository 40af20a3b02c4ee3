/*
 * Keeps notifications in a private app file named notification_cache as one Java serialization
 * stream that grows by one object per save. saveNotification writes the stream header only when
 * the file cannot yet be opened as a stream. Every later object is appended through
 * HeaderlessObjectOutputStream, so loadNotifications can read them all back with a single
 * ObjectInputStream. The purge and remove operations each load the whole list into memory, call
 * the disk-cache clear helper, and then save the kept entries again one at a time, so a save made
 * between that load and the re-save is not in the kept list.
 */
package com.meltelix.wibmo.wallet.notification;

import android.content.Context;

import com.meltelix.wibmo.core.DiskCacheUtils;
import com.meltelix.wibmo.hdfc.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class NotificationCache {
  /**
   * Replaced only once the file opens; a failed open returns null rather than this list.
   */
  private static List<GenericNotificationData> cachedNotifications = null;

  public NotificationCache() {
  }

  /**
   * A null context or notification is ignored. Any IOException while opening or writing is
   * swallowed, so the caller never learns that a save failed.
   */
  public static void saveNotification(Context context, GenericNotificationData notification) {
    if (context != null && notification != null) {
      ObjectOutputStream out = null;

      try {
        // A new file gets a stream header; later writes append (32768 = MODE_APPEND) without one.
        if (!cacheFileExists(context)) {
          // MODE_PRIVATE truncates the file, so a file that exists but has no readable header,
          // such as an empty one, is overwritten rather than appended to.
          out = new ObjectOutputStream(context
              .openFileOutput("notification_cache", Context.MODE_PRIVATE));
        } else {
          out = new HeaderlessObjectOutputStream(context
              .openFileOutput("notification_cache", Context.MODE_APPEND));
        }

        out.writeObject(notification);
        out.flush();
      } catch (IOException e) {
      } finally {
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
          }
        }

      }
    }

  }

  /**
   * Counts the file as present only if an ObjectInputStream can open it, which means reading a
   * valid stream header. A missing file or a bad header throws and gives false. A close failure
   * after a good open still counts as present.
   */
  private static boolean cacheFileExists(Context context) {
    if (context == null) {
      return false;
    } else {
      boolean exists;
      try {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput("notification_cache"));

        try {
          in.close();
          return true;
        } catch (IOException e) {
        }

        exists = true;
      } catch (Exception e) {
        return false;
      }

      return exists;
    }
  }

  /**
   * Returns null when the context is null or the file can't be opened. Otherwise it returns a
   * fresh list that replaces cachedNotifications and holds every object read before the first
   * exception.
   */
  public static List<GenericNotificationData> loadNotifications(Context context) {
    if (context == null) {
      return null;
    } else {
      ObjectInputStream in = null;
      List<GenericNotificationData> loaded = null;

      try {
        try {
          in = new ObjectInputStream(context.openFileInput("notification_cache"));
          cachedNotifications = new ArrayList();
          loaded = cachedNotifications;

          // Reading normally ends at end of file, when readObject throws an EOFException that the
          // catch below absorbs; a null entry also ends it. Objects decoded before any failure
          // stay in the list.
          for (GenericNotificationData e = (GenericNotificationData) in.readObject();
              e != null; e = (GenericNotificationData) in.readObject()) {
            cachedNotifications.add(e);
          }
        } catch (Exception e) {
        }
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
          }
        }

      }

      return loaded;
    }
  }

  /**
   * Gives whole days, truncated: a date 47 hours ago gives 1, and a future date gives 0 or a
   * negative count.
   */
  private static long daysSince(Date date) {
    long timeDiff = System.currentTimeMillis() - date.getTime();
    return TimeUnit.MILLISECONDS.toDays(timeDiff);
  }

  /**
   * Saves again only the entries whose age in whole days is at most the resource value. With a
   * value of 7, an entry 7 days 23 hours old has age 7 and is kept, while one 8 days old is
   * dropped.
   */
  public static void purgeExpiredNotifications(Context context) {
    List<GenericNotificationData> notificationListFromDisk = loadNotifications(context);
    // This runs even when the load returned null, in which case nothing is saved back.
    DiskCacheUtils.clearNotificationDiskCacheFiles(context);
    if (notificationListFromDisk != null && !notificationListFromDisk.isEmpty()) {
      new StringBuilder("notificationListFromDisk.Size() ").append(notificationListFromDisk.size());

      for (int i = 0; i < notificationListFromDisk.size(); ++i) {
        new StringBuilder("Notification is ").append(daysSince(
            notificationListFromDisk.get(i).time)).append(" days old.");
        long differenceInDates = daysSince(
            notificationListFromDisk.get(i).time);
        int daysCacheValid = context.getResources()
            .getInteger(R.integer.days_valid_for_notification_cache);
        if (differenceInDates <= daysCacheValid) {
          saveNotification(context, notificationListFromDisk.get(i));
        }
      }
    }

  }

  /**
   * A disk entry is dropped when its time equals a cleared entry's time exactly and its title
   * matches ignoring case. Every matching disk entry is dropped, not just the first. Nothing is
   * cleared or saved again if the disk list is null or the clear list is null or empty.
   */
  public static void removeNotifications(Context context,
      List<GenericNotificationData> notificationListToBeCleared) {
    List<GenericNotificationData> notificationListFromDisk = loadNotifications(context);
    if (notificationListFromDisk != null && notificationListToBeCleared != null
        && !notificationListToBeCleared.isEmpty()) {
      DiskCacheUtils.clearNotificationDiskCacheFiles(context);
      new StringBuilder("notificationListFromDisk.Size() ").append(notificationListToBeCleared.size());

      for (int i = 0; i < notificationListToBeCleared.size(); ++i) {
        Date notificationTimeToBeCleared = notificationListToBeCleared.get(i).time;
        String notificationTitleToBeCleared = notificationListToBeCleared
            .get(i).title;

        for (int j = 0; j < notificationListFromDisk.size(); ++j) {
          Date notificationTimeFromDisk = notificationListFromDisk.get(j).time;
          String notificationTitleFromDisk = notificationListFromDisk
              .get(j).title;
          if (notificationTimeFromDisk.compareTo(notificationTimeToBeCleared) == 0) {
            new StringBuilder("Notification Removed. ")
                .append(notificationListFromDisk.get(j).detail);
            if (notificationTitleToBeCleared.equalsIgnoreCase(notificationTitleFromDisk)) {
              notificationListFromDisk.remove(j);
              // Steps back because remove shifted the next element into index j; without this,
              // that element would be skipped.
              --j;
            }
          }
        }
      }

      // Each remaining entry is written back through saveNotification in disk order, so the first
      // save adds a stream header if the file no longer opens.
      for (int i = 0; i < notificationListFromDisk.size(); ++i) {
        new StringBuilder("Notification Saved. ").append(notificationListFromDisk
            .get(i).detail);
        saveNotification(context, notificationListFromDisk.get(i));
      }
    }

  }

  // Appends objects to an existing stream without writing a second stream header.
  private static final class HeaderlessObjectOutputStream extends ObjectOutputStream {
    public HeaderlessObjectOutputStream(OutputStream outputstream) throws IOException {
      super(outputstream);
    }

    /**
     * Left empty so appended objects follow the earlier ones directly; a second header in mid-file
     * would make ObjectInputStream fail with a StreamCorruptedException.
     */
    @Override
    protected final void writeStreamHeader() throws IOException {
    }
  }
}
