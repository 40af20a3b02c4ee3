/*
 * Persists and clears cached server responses as private app files. Each save method writes a
 * header of strings and then one serialized object. Its matching read method reads the same header
 * in the same order, and returns the object only when the header still matches the current
 * UserSession values; otherwise it returns null. The clear methods delete files by fixed name, and
 * the full clear also resets in-memory caches held by other classes. I/O failures are caught and
 * ignored, so a caller sees either a missing write or a null result rather than an exception.
 */
package com.meltelix.wibmo.core;

import android.content.Context;

import com.meltelix.wibmo.core.pojo.DFGroupType;
import com.meltelix.wibmo.core.pojo.SFGroupType;
import com.meltelix.wibmo.wallet.SourceOfFundRepository;
import com.meltelix.wibmo.wallet.WalletFundApi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Utility functions around disk cache.
 */
public final class DiskCacheUtils {
    /**
     * Gate for the two favourite read methods: while it is false they never open the file and
     * always return null. The favourite save methods ignore it and still write.
     */
    public static boolean favoritesEnabled = false;


    /**
     * Deletes the four files of one group by fixed name. Context.deleteFile reports a missing file
     * by returning false rather than throwing, so calling this when nothing is cached does
     * nothing.
     */
    public static void clearLMoneyDiskCacheFiles(Context context) {
        try {
            context.deleteFile("lm_sfgt_cache");
            context.deleteFile("lm_nf_src_cache");
            context.deleteFile("lm_nfil_cache");
            context.deleteFile("lm_ff_src_cache");
        } catch (Exception ex) {
        }
    }

    public static void clearNotificationDiskCacheFiles(final Context context) {
        try {
            context.deleteFile("notification_cache");
        } catch (Exception ex) {
        }
    }

    /**
     * Counterpart of clearLMoneyDiskCacheFiles for the four sm_ prefixed files.
     */
    public static void clearSMoneyDiskCacheFiles(Context context) {
        try {
            context.deleteFile("sm_dfgt_cache");
            context.deleteFile("sm_nf_dest_cache");
            context.deleteFile("sm_nfil_cache");
            context.deleteFile("sm_ff_dest_cache");
        } catch (Exception ex) {
        }
    }

    /**
     * Deletes every file the group clears use plus the standalone caches. This includes
     * notification_cache, which clearNotificationDiskCacheFiles also removes.
     */
    public static void clearAllDiskCacheFiles(Context context) {
        try {
            context.deleteFile("bank_list_cache");

            context.deleteFile("instance_param_cache");

            clearLMoneyDiskCacheFiles(context);
            clearSMoneyDiskCacheFiles(context);

            context.deleteFile("history_cache");
            context.deleteFile("fbimg_cache");
            context.deleteFile("offer_cache");
            context.deleteFile("notification_cache");
        } catch (Exception ex) {
        }

        // These in-memory resets sit outside the try, so they still run if a delete above throws.
        SFGroupType.clear();
        SourceOfFundRepository.clearCache();
        DFGroupType.clear();
        WalletFundApi.clearCaches();
        UserSession.setProgramList(null);
    }

    /**
     * Writes the outflow update time, or "0" when the session has none, and then the response
     * object; getOutflowFromDiskCache reads these two items in the same order. Opening in private
     * mode replaces any existing file of that name on each call.
     */
    public static void saveOutflowToDiskCache(Context context, String responseType, String fileName,
                                              Object response) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            // The entry is stamped with the update time; readers drop it when the time differs.
            oos.writeUTF(UserSession.getOutflowUpdateTime() != null ?
                    UserSession.getOutflowUpdateTime() : "0");
            // The object must be Serializable. Otherwise writeObject throws
            // NotSerializableException, which is an IOException, so the catch below absorbs it and
            // the caller gets no signal.
            oos.writeObject(response);
        } catch (IOException ex) {
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Returns the cached object only when the stored time string equals the session's current
     * outflow update time. For example, if the file was saved under "5" and the session now holds
     * "6", the result is null. A missing file, a corrupt stream or a null session time each throw
     * inside the try and also yield null.
     */
    public static Object getOutflowFromDiskCache(Context context, String responseType,
                                                 String fileName) {
        ObjectInputStream ois = null;
        Object response = null;
        try {
            ois = new ObjectInputStream(context.openFileInput(fileName));
            String oldTime = ois.readUTF();
            if (UserSession.getOutflowUpdateTime().equals(oldTime)) {
                response = ois.readObject();
            } else {
            }

        } catch (Exception ex) {
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ex) {
                }
            }
        }

        return response;
    }

    /**
     * Same layout as saveOutflowToDiskCache, but stamped with the inflow update time so that it
     * pairs with getInflowFromDiskCache.
     */
    public static void saveInflowToDiskCache(Context context, String responseType, String fileName,
                                             Object response) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            oos.writeUTF(UserSession.getInflowUpdateTime() != null ?
                    UserSession.getInflowUpdateTime() : "0");
            oos.writeObject(response);
        } catch (IOException ex) {
        } finally {
            if (oos != null) {
                try {
                    oos.flush();
                    oos.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Mirrors getOutflowFromDiskCache, comparing against the inflow update time; any mismatch or
     * failure returns null.
     */
    public static Object getInflowFromDiskCache(Context context, String responseType,
                                                String fileName) {
        ObjectInputStream ois = null;
        Object response = null;
        try {
            ois = new ObjectInputStream(context.openFileInput(fileName));
            String oldTime = ois.readUTF();
            if (UserSession.getInflowUpdateTime().equals(oldTime)) {
                response = ois.readObject();
            } else {
            }
        } catch (Exception ex) {
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ex) {
                }
            }
        }

        return response;
    }

    /**
     * The header is the outflow update time, then the user id, then the object. The user id lets
     * the reader reject a file written while another user was signed in. writeUTF requires a
     * non-null user id.
     */
    public static void saveFavOutflowToDiskCache(Context context, String responseType, String fileName,
                                                 Object response) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            oos.writeUTF(UserSession.getOutflowUpdateTime() != null ?
                    UserSession.getOutflowUpdateTime() : "0");
            oos.writeUTF(UserSession.getUserId());
            oos.writeObject(response);
        } catch (IOException ex) {
        } finally {
            if (oos != null) {
                try {
                    oos.flush();
                    oos.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    public static Object getFavOutflowFromDiskCache(Context context, String responseType,
                                                    String fileName) {
        ObjectInputStream ois = null;
        Object response = null;
        // Both header checks must pass, time first and then user id. The user id is read only
        // after the time matches because it follows the time in the stream.
        if (favoritesEnabled) {
            try {
                ois = new ObjectInputStream(context.openFileInput(fileName));
                String oldTime = ois.readUTF();
                if (UserSession.getOutflowUpdateTime().equals(oldTime)) {
                    String userId = ois.readUTF();
                    if (UserSession.getUserId().equals(userId)) {
                        response = ois.readObject();
                    }
                } else {
                }
            } catch (Exception ex) {
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        return response;
    }

    /**
     * Stamped with UserSession.getUserSfLastUpdatedTime() rather than the inflow update time, so
     * getFavInflowFromDiskCache must compare against that same value.
     */
    public static void saveFavInflowToDiskCache(Context context, String responseType,
                                                String fileName, Object response) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            oos.writeUTF(UserSession.getUserSfLastUpdatedTime() != null ?
                    UserSession.getUserSfLastUpdatedTime() : "0");
            oos.writeUTF(UserSession.getUserId());
            oos.writeObject(response);
        } catch (IOException ex) {
        } finally {
            if (oos != null) {
                try {
                    oos.flush();
                    oos.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    public static Object getFavInflowFromDiskCache(Context context, String responseType,
                                                   String fileName) {
        ObjectInputStream ois = null;
        Object response = null;
        if (favoritesEnabled) {
            try {
                ois = new ObjectInputStream(context.openFileInput(fileName));
                String oldTime = ois.readUTF();
                // Worked case: the file was saved with "0" because the session time was null. If
                // the time is still null when reading, equals throws, the catch absorbs it, and
                // null is returned.
                if (UserSession.getUserSfLastUpdatedTime().equals(oldTime)) {
                    String userId = ois.readUTF();
                    if (UserSession.getUserId().equals(userId)) {
                        response = ois.readObject();
                    }
                } else {
                }

            } catch (Exception ex) {
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        return response;
    }
}
